/*
 * Drives MainActivity's OBD link against ObdAdapterStandIn, which is created and started before
 * the activity in both tests. The first test checks the values decoded from the adapter's replies,
 * and that destroying the activity ends the link thread. The second checks that failed replies
 * store nothing and that the link keeps cycling afterwards.
 */
package vehicle.didierparadis.obdlinkserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static vehicle.didierparadis.obdlinkserver.TestHelpers.screen;
import static vehicle.didierparadis.obdlinkserver.TestHelpers.waitUntil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import vehicle.didierparadis.obdlinkserver.vehicle.didierparadis.odblinkserver.data.VehicleData;

@RunWith(RobolectricTestRunner.class)
public class ObdLinkTest {

    @Test
    public void storesTheDecodedValuesOfThePairedAdapterUntilDestroyed() throws Exception {
        ObdAdapterStandIn car = new ObdAdapterStandIn();
        car.batteryPercent = 64.5f;
        car.batteryCurrent = -12.5f;
        car.batteryVoltage = 352.4f;
        car.batteryTemp1 = -3;
        car.batteryTemp2 = 7;
        car.insideTemp = 19.5f;
        car.outsideTemp = -4;
        car.speed = 88;
        car.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        waitUntil(() -> !activity.arrayVehicleData.isEmpty());
        VehicleData vd = activity.arrayVehicleData.get(0);
        assertEquals(64.5f, vd.getBatteryPercent(), 0);
        // Consumption is current times voltage over 1000: -12.5 × 352.4 / 1000 = -4.405. The
        // tolerance absorbs float rounding.
        assertEquals(-12.5f * 352.4f / 1000f, vd.getBatteryConsumption(), 0.0001);
        // The expected 2 is the mean of the two battery temperatures, -3 and 7.
        assertEquals(2, vd.getBatteryTemp(), 0);
        assertEquals(19.5f, vd.getInsideTemp(), 0);
        assertEquals(-4, vd.getOutsideTemp(), 0);
        assertEquals(88, vd.getSpeed(), 0);

        controller.destroy();
        // The bounded join makes a link thread that does not stop fail the test instead of hanging
        // it.
        activity.obdLinkThread.join(10000);
        assertFalse(activity.obdLinkThread.isAlive());
    }

    @Test
    public void aReplyThatDoesNotParseStoresNothingAndALaterGoodCycleStoresAgain() throws Exception {
        ObdAdapterStandIn car = new ObdAdapterStandIn();
        // While this flag is set, every non-AT command gets NO DATA, a reply the link cannot
        // parse.
        car.noData = true;
        car.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The retry log shows at least one failed cycle, and the list must still be empty.
        waitUntil(() -> screen(activity).contains("Failed to send or receive so retry"));
        assertTrue(activity.arrayVehicleData.isEmpty());

        // Clearing the flag mid-run checks that the link thread is still polling after the
        // failures.
        car.noData = false;
        waitUntil(() -> !activity.arrayVehicleData.isEmpty());
        assertEquals(car.batteryPercent, activity.arrayVehicleData.get(0).getBatteryPercent(), 0);
    }
}
