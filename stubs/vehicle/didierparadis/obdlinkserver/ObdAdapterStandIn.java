package vehicle.didierparadis.obdlinkserver;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the OBD-II adapter and its car, a device these machines lack. It pairs a device
 * named "OBDII" with Robolectric's Bluetooth adapter and serves its RFCOMM socket from one thread:
 * each command, ended by CR, gets its reply lines ended by CR, a blank line and the '>' prompt.
 * The replies to 220105, 220101 and 220100 are computed from the car's values below.
 */
public class ObdAdapterStandIn extends Thread {
    public volatile float batteryPercent = 80;
    public volatile float batteryCurrent = 12.5f; // A, negative while charging
    public volatile float batteryVoltage = 360;   // V
    public volatile int batteryTemp1 = 20;
    public volatile int batteryTemp2 = 24;
    public volatile float insideTemp = 21;
    public volatile float outsideTemp = 10;
    public volatile int speed = 50;
    /** While set, the car answers no diagnostic request. */
    public volatile boolean noData;

    private final ShadowBluetoothSocket socket;

    public ObdAdapterStandIn() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:1D:A5:00:00:01");
        shadowOf(device).setName("OBDII");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        socket = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        setDaemon(true);
    }

    public void run() {
        try {
            InputStream in = socket.getOutputStreamSink();
            OutputStream out = socket.getInputStreamFeeder();
            StringBuilder cmd = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0) {
                if (c != '\r') {
                    cmd.append((char) c);
                    continue;
                }
                out.write((reply(cmd.toString()) + "\r\r>").getBytes());
                out.flush();
                cmd.setLength(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String reply(String cmd) {
        if (cmd.equals("AT DP")) return "AUTO, ISO 15765-4 (CAN 11/500)";
        if (cmd.startsWith("AT")) return "OK";
        if (noData) return "NO DATA";

        // Answer 62 01 xx, then the data bytes; ObdLinkThread reads them by frame line and column.
        int[] b = new int[41];
        b[0] = 0x62;
        b[1] = 0x01;
        switch (cmd) {
            case "220105":
                b[34] = Math.round(batteryPercent * 2);                // line 5, byte 0
                break;
            case "220101":
                int current = Math.round(batteryCurrent * 10);
                int voltage = Math.round(batteryVoltage * 10);
                b[13] = (current >> 8) & 0xFF;                         // line 2, bytes 0 to 3
                b[14] = current & 0xFF;
                b[15] = (voltage >> 8) & 0xFF;
                b[16] = voltage & 0xFF;
                b[19] = batteryTemp1 & 0xFF;                           // line 2, byte 6
                b[20] = batteryTemp2 & 0xFF;                           // line 3, byte 0
                break;
            case "220100":
                b[8] = Math.round((insideTemp + 40) * 2);              // line 1, bytes 2 and 3
                b[9] = Math.round((outsideTemp + 40) * 2);
                b[32] = speed;                                         // line 4, byte 5
                break;
            default:
                return "?";
        }
        b[2] = Integer.parseInt(cmd.substring(4), 16);

        // A multi-frame reply: the byte count, then line 0 with 6 bytes and the next with 7 each.
        StringBuilder sb = new StringBuilder(String.format("%03X", b.length));
        for (int i = 0; i < b.length; i++) {
            if (i == 0 || (i + 1) % 7 == 0) sb.append(String.format("\r%d: ", (i + 1) / 7));
            sb.append(String.format("%02X ", b[i]));
        }
        return sb.toString();
    }
}
