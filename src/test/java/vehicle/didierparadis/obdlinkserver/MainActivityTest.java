/*
 * Tests MainActivity through its screen text, and the first two tests wait for the background logs
 * of both startup threads. The bottom navigation replaces the message with the selected item's
 * title. Log calls made from another thread reach the view once the main looper runs.
 * addVehicleData keeps at most 3000 entries.
 */
package vehicle.didierparadis.obdlinkserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static vehicle.didierparadis.obdlinkserver.TestHelpers.screen;
import static vehicle.didierparadis.obdlinkserver.TestHelpers.waitUntil;

import android.support.design.widget.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vehicle.didierparadis.obdlinkserver.vehicle.didierparadis.odblinkserver.data.VehicleData;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsBothThreadsAndNavigationSetsTheMessage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView navView = activity.findViewById(R.id.nav_view);
        assertEquals("Home", navView.getMenu().getItem(0).getTitle());
        assertEquals("Dashboard", navView.getMenu().getItem(1).getTitle());
        assertEquals("Debug", navView.getMenu().getItem(2).getTitle());

        // Both startup lines come from background threads, so they appear only after waitUntil has
        // run the main looper.
        waitUntil(() -> screen(activity).contains("HTTP server") && screen(activity).contains("BA detected"));
        assertFalse(screen(activity).contains("null"));

        navView.setSelectedItemId(R.id.navigation_dashboard);
        // Each selection replaces the whole message with that item's title, and the earlier logs
        // are not kept.
        assertEquals("Dashboard", screen(activity));
        navView.setSelectedItemId(R.id.navigation_debug);
        assertEquals("Debug", screen(activity));
        navView.setSelectedItemId(R.id.navigation_home);
        assertEquals("Home", screen(activity));
    }

    @Test
    public void addLogFromAnyThreadPutsTheNewestLineFirstUnderTheHeaderAndKeeps1500Characters() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> screen(activity).contains("HTTP server") && screen(activity).contains("BA detected"));

        // Calling from a non-main thread checks that the log calls post their updates, which
        // waitUntil then lets the main looper apply.
        Thread thread = new Thread(() -> {
            activity.addMainLog("Header");
            for (int i = 1; i <= 200; i++) activity.addLog("line " + i);
        });
        thread.start();
        thread.join();
        waitUntil(() -> screen(activity).startsWith("Header\n\nline 200\nline 199\nline 198\n"));

        // The 200 lines total 1692 characters (9 × 7 + 90 × 8 + 101 × 9), so the text under the
        // header is cut to exactly 1500.
        assertEquals(1500, screen(activity).length() - "Header\n\n".length());
        // The startup line was pushed down below the cap and dropped.
        assertFalse(screen(activity).contains("BA detected"));
    }

    @Test
    public void addVehicleDataKeeps3000EntriesDroppingTheOldest() {
        // Without setup no threads start, so only these calls touch the list.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        VehicleData second = new VehicleData(2, 0);
        activity.addVehicleData(new VehicleData(1, 0));
        activity.addVehicleData(second);
        // This makes 3001 adds in all, so only the first entry is dropped and the second moves to
        // index 0.
        for (int i = 0; i < 2999; i++) activity.addVehicleData(new VehicleData(3, 0));

        assertEquals(3000, activity.arrayVehicleData.size());
        assertSame(second, activity.arrayVehicleData.get(0));
    }
}
