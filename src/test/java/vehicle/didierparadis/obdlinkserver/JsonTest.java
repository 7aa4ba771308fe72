/*
 * Runs MainActivity under Robolectric and checks what GET /?datas answers: two stored entries come
 * back as JSON in insertion order. Then a writer thread adds entries while the test copies the
 * list over and over. Last, the activity is recreated and its fresh server must answer the new,
 * empty list. Every request goes through TestHelpers.get, which reads the whole reply until the
 * server closes the socket.
 */
package vehicle.didierparadis.obdlinkserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static vehicle.didierparadis.obdlinkserver.TestHelpers.get;
import static vehicle.didierparadis.obdlinkserver.TestHelpers.screen;
import static vehicle.didierparadis.obdlinkserver.TestHelpers.waitUntil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import vehicle.didierparadis.obdlinkserver.vehicle.didierparadis.odblinkserver.data.VehicleData;

@RunWith(RobolectricTestRunner.class)
public class JsonTest {

    @Test
    public void getDatasAnswersEveryStoredEntryWhileEntriesComeAndOfTheRecreatedActivity() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The server binds on its own thread, so a request sent before the listening line appears
        // would be refused.
        waitUntil(() -> screen(activity).startsWith("HTTP server listening on port 8080\n"));

        VehicleData first = new VehicleData(80, 4.5f);
        first.setBatteryTemp(22);
        first.setInsideTemp(21.5f);
        first.setOutsideTemp(-4);
        first.setSpeed(50);
        // The second entry's temperatures and speed are never set, and the JSON checks further
        // down expect -1000 for them.
        VehicleData second = new VehicleData(79.5f, -1.25f);
        activity.addVehicleData(first);
        activity.addVehicleData(second);

        String answer = get("/?datas");
        assertTrue(answer.startsWith("HTTP/1.0 200\r\nContent-Type: application/json\r\n"));
        // The body starts after the first CRLF CRLF, and the +4 skips those four characters.
        JSONObject json = new JSONObject(answer.substring(answer.indexOf("\r\n\r\n") + 4));
        // The answer's timestamp is taken when the request is served, so it is at least the newest
        // entry's timestamp.
        assertTrue(json.getLong("currentTimestamp") >= second.getTimestamp());
        JSONArray datas = json.getJSONArray("datas");
        assertEquals(2, datas.length());

        // Index 0 is the first entry added; the array keeps insertion order.
        JSONObject d = datas.getJSONObject(0);
        assertEquals(first.getTimestamp(), d.getLong("timestamp"));
        assertEquals(80, d.getDouble("batteryPercent"), 0);
        assertEquals(4.5, d.getDouble("batteryConsumption"), 0);
        assertEquals(22, d.getDouble("batteryTemp"), 0);
        assertEquals(21.5, d.getDouble("insideTemp"), 0);
        assertEquals(-4, d.getDouble("outsideTemp"), 0);
        assertEquals(50, d.getDouble("speed"), 0);

        d = datas.getJSONObject(1);
        assertEquals(79.5, d.getDouble("batteryPercent"), 0);
        assertEquals(-1.25, d.getDouble("batteryConsumption"), 0);
        assertEquals(-1000, d.getDouble("batteryTemp"), 0);
        assertEquals(-1000, d.getDouble("speed"), 0);

        // At 3000 entries each add drops the oldest, while a request copies the list.
        Thread obd = new Thread(() -> {
            while (!Thread.interrupted()) activity.addVehicleData(new VehicleData(50, 0));
        });
        obd.start();
        // Each copy is taken while the other thread adds entries and trims the oldest, so 10000
        // copies give the race many chances to expose a null slot.
        for (int i = 0; i < 10000; i++) assertFalse(new ArrayList<>(activity.arrayVehicleData).contains(null));
        // The interrupt ends the writer loop at its next Thread.interrupted check, and join waits
        // until no add is still running.
        obd.interrupt();
        obd.join();

        // A rotation recreates the activity: its server takes the port and answers its own entries.
        controller.recreate();
        // controller.get() now returns the new activity, whose own server must have bound port
        // 8080 before this passes.
        waitUntil(() -> screen(controller.get()).startsWith("HTTP server listening on port 8080\n"));
        // An empty array shows the reply comes from the new activity and not from the old one
        // holding thousands of entries.
        assertTrue(get("/?datas").endsWith("\"datas\": []}"));
    }
}
