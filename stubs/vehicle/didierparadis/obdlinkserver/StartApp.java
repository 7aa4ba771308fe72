package vehicle.didierparadis.obdlinkserver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric, its host here, as the phone would, with the OBD
 * stand-in paired and given the car's values from the environment (CAR_BATTERY_PERCENT and the
 * others below). Prints the screen's text each time it changes; the HTTP server answers on port
 * 8080 meanwhile. Runs until stopped. Started by JUnitCore (mvn test-compile exec:exec), not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        ObdAdapterStandIn car = new ObdAdapterStandIn();
        car.batteryPercent = setting("CAR_BATTERY_PERCENT", car.batteryPercent);
        car.batteryCurrent = setting("CAR_BATTERY_CURRENT", car.batteryCurrent);
        car.batteryVoltage = setting("CAR_BATTERY_VOLTAGE", car.batteryVoltage);
        car.batteryTemp1 = (int) setting("CAR_BATTERY_TEMP1", car.batteryTemp1);
        car.batteryTemp2 = (int) setting("CAR_BATTERY_TEMP2", car.batteryTemp2);
        car.insideTemp = setting("CAR_INSIDE_TEMP", car.insideTemp);
        car.outsideTemp = setting("CAR_OUTSIDE_TEMP", car.outsideTemp);
        car.speed = (int) setting("CAR_SPEED", car.speed);
        car.start();

        TextView message = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.message);
        String shown = "";
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!shown.equals(message.getText().toString())) {
                shown = message.getText().toString();
                System.out.println("---- screen ----\n" + shown);
            }
            Thread.sleep(100);
        }
    }

    private static float setting(String name, float value) {
        String v = System.getenv(name);
        return v == null ? value : Float.parseFloat(v);
    }
}
