package vehicle.didierparadis.obdlinkserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static vehicle.didierparadis.obdlinkserver.TestHelpers.get;
import static vehicle.didierparadis.obdlinkserver.TestHelpers.screen;
import static vehicle.didierparadis.obdlinkserver.TestHelpers.waitUntil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vehicle.didierparadis.obdlinkserver.vehicle.didierparadis.odblinkserver.data.VehicleData;

@RunWith(RobolectricTestRunner.class)
public class JsonTest {

    @Test
    public void getDatasAnswersEveryStoredEntry() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> screen(activity).startsWith("HTTP server listening on port 8080\n"));

        VehicleData first = new VehicleData(80, 4.5f);
        first.setBatteryTemp(22);
        first.setInsideTemp(21.5f);
        first.setOutsideTemp(-4);
        first.setSpeed(50);
        VehicleData second = new VehicleData(79.5f, -1.25f);
        activity.addVehicleData(first);
        activity.addVehicleData(second);

        String answer = get("/?datas");
        assertTrue(answer.startsWith("HTTP/1.0 200\r\nContent-Type: application/json\r\n"));
        JSONObject json = new JSONObject(answer.substring(answer.indexOf("\r\n\r\n") + 4));
        assertTrue(json.getLong("currentTimestamp") >= second.getTimestamp());
        JSONArray datas = json.getJSONArray("datas");
        assertEquals(2, datas.length());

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
    }
}
