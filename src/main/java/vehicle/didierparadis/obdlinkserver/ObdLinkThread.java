/*
 * Polls a paired Bluetooth OBD adapter and feeds the readings to MainActivity. run() takes the
 * first bonded device whose name contains "OBD" and opens an RFCOMM socket, falling back to a
 * channel-1 socket made by reflection. Once connected it sends three AT setup commands. Then,
 * about once a second, it sends three header-and-request pairs through sendCommand, decodes the
 * replies with the extract methods into one VehicleData and passes it to addVehicleData. Ten
 * failed cycles in a row close the socket, and after two seconds the thread reconnects.
 */
package vehicle.didierparadis.obdlinkserver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Set;
import java.util.UUID;

import vehicle.didierparadis.obdlinkserver.vehicle.didierparadis.odblinkserver.data.VehicleData;

public class ObdLinkThread extends Thread {
    MainActivity mainActivity;
    ServerSocket httpServerSocket;
    private BluetoothAdapter BA;
    /**
     * Set by close(): the connect and poll loops end, and the socket is closed.
     */
    private volatile boolean closed = false;

    ObdLinkThread(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void run() {

        BA = BluetoothAdapter.getDefaultAdapter();

        mainActivity.addLog("BA detected : "+ BA.getName());

        Set<BluetoothDevice> pairedDevices = BA.getBondedDevices();

        // Pour chaque device trouvé
        for (BluetoothDevice bt : pairedDevices) {

            mainActivity.addLog("Paired devices : "+ bt.getName());

            // The connect loop below runs until close(), so only the first matching device in set
            // order is ever used.
            if (bt.getName().contains("OBD")) {

                BluetoothSocket bs = null;

                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //Standard SerialPortService ID

                // Each pass makes a fresh socket. If both ways fail, bs is null, the connected
                // block is skipped, and the next pass starts after the one-second sleep at its
                // top.
                while (!closed) {
                    try {

                        bs = bt.createRfcommSocketToServiceRecord(uuid);

                        mainActivity.addLog("Socket bluetooth created");

                        sleep(1000);

                        bs.connect();
                        
                    } catch (Exception e1) {

                        mainActivity.addLog("Failed to connected to bluetooth device by classic way");

                        e1.printStackTrace();

                        try {

                            // The socket that failed to connect is closed before the fallback
                            // replaces it.
                            if (bs != null) bs.close();

                            sleep(1000);

                            // Calls createRfcommSocket(int) by reflection with channel 1. Any
                            // failure here, including the method not being found, lands in the
                            // catch below.
                            Method mCreateMethod = bt.getClass().getMethod("createRfcommSocket", int.class);

                            bs = (BluetoothSocket) mCreateMethod.invoke(bt, 1);

                            sleep(1000);

                            bs.connect();
                            
                        } catch (Exception e2) {

                            mainActivity.addLog("Failed to connected to bluetooth device by all ways");

                            e2.printStackTrace();

                            // Failed to initialize so close the socket and restart connection
                            try {
                                if (bs != null) bs.close();
                            } catch (Exception e) {

                            }
                            // Null tells the check below that no socket is connected.
                            bs = null;
                        }
                    }

                    if (bs != null) {

                        mainActivity.addLog("Connected to bluetooth device");

                        try {

                            InputStream inputStream = bs.getInputStream();
                            OutputStream outputStream = bs.getOutputStream();

                            PrintWriter out = new PrintWriter(new OutputStreamWriter(outputStream));
                            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

                            // The three setup commands run once per connection and their replies
                            // are not checked. sendCommand returns "" on error instead of
                            // throwing, so these commands cannot end the connection.
                            sendCommand(out, in, "ATZ");
                            sendCommand(out, in, "AT SP 0");
                            sendCommand(out, in, "AT DP");

                            int attemptFailed = 0;

                            // attemptFailed counts failed cycles in a row. It is reset after each
                            // complete reading, so only the tenth failure in a row leaves the
                            // loop.
                            while(attemptFailed < 10 && !closed) {

                                String r = null;

                                try {

                                    sleep(1000);

                                    // Each request is sent right after its own ATSH command, and
                                    // each pair is sent anew every cycle; 220100 follows a
                                    // different ATSH value from the two before it.
                                    sendCommand(out, in, "ATSH 7E4");

                                    r = sendCommand(out, in, "220105");

                                    // A reading is added only when all three replies decode
                                    // without an exception; any exception before addVehicleData
                                    // discards it and counts as a failed cycle.
                                    VehicleData vd = new VehicleData(0,0);
                                    float batteryPercent;

                                    batteryPercent = extractBatteryPercent(r);

                                    vd.setBatteryPercent(batteryPercent);

                                    mainActivity.addLog("Battery percent : " + batteryPercent);

                                    sendCommand(out, in, "ATSH 7E4");
                                    r = sendCommand(out, in, "220101");
                                    extract220101(r, vd);

                                    mainActivity.addLog("Battery consumption : " + vd.getBatteryConsumption());

                                    sendCommand(out, in, "ATSH 7B3");
                                    r = sendCommand(out, in, "220100");
                                    extract220100(r, vd);

                                    mainActivity.addVehicleData(vd);

                                    attemptFailed = 0;

                                } catch (Exception ex) {

                                    mainActivity.addLog("Failed to send or receive so retry");

                                    attemptFailed++;
                                }

                            }
                        } catch (Exception e) {

                            // Reached when the streams cannot be opened or the setup throws. The
                            // socket is still closed below, and the outer loop reconnects.
                            e.printStackTrace();

                            mainActivity.addLog("Failed to create buffer and initialize");

                        }

                        try {
                            // Runs after ten failed cycles, a close() or a stream error. The next
                            // connect pass then starts after a two-second pause.
                            bs.close();
                            
                        } catch (Exception e) {
                            
                        }

                        // Start to retry
                        try {
                            sleep(2000);

                        } catch (Exception e) {

                        }
                    }
                }
            }
        }
    }

    void close() {
        closed = true;
    }

    /**
     * Finds the reply line starting "5: " and halves its first data byte: "5: 9A 00 ..." gives 154
     * / 2 = 77.0. Bytes sit at offset 3 + 3k, each two hex digits and a space. A parse error is
     * logged and then thrown, and with no such line it throws without logging; the caller counts
     * either as a failed cycle.
     */
    private float extractBatteryPercent(String str) throws Exception {
        try {
            String[] arrayStr = str.split("\r");
            for (int i = 0 ; i < arrayStr.length ; i++) {

                if (arrayStr[i].substring(0,3).equals("5: ")) {

                    float value = Integer.parseInt(arrayStr[i].substring(3, 5), 16) / 2f;

                    return value;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mainActivity.addLog("Failed to extract battery percent");
        }
        throw new Exception("Bad entry string");
    }

    /**
     * Reads line "2: " before line "3: ", because b1 from the first feeds the second; without a
     * "2: " line b1 stays 0. Missing lines leave the fields unset and raise no error.
     */
    private void extract220101(String str, VehicleData vd) throws Exception {
        try {
            float b1 = 0;
            String[] arrayStr = str.split("\r");
            for (int i = 0 ; i < arrayStr.length ; i++) {

                if (arrayStr[i].substring(0, 3).equals("2: ")) {
                    float x;
                    float y;
                    float z;
                    float v;

                    x = hexToSignedDecimal(arrayStr[i].substring(3, 5));
                    y = Integer.parseInt(arrayStr[i].substring(6, 8), 16);
                    z = Integer.parseInt(arrayStr[i].substring(9, 11), 16);
                    v = Integer.parseInt(arrayStr[i].substring(12, 14), 16);

                    // b1 is byte 6 of the same line, read as signed.
                    b1 = hexToSignedDecimal(arrayStr[i].substring(21, 23));

                    // Each pair of bytes forms a 16-bit value with a signed high byte, scaled by
                    // 1/10, and x and y are overwritten before z uses them. "2: FF 9C 0E 10" gives
                    // x = (-256 + 156)/10 = -10.0, y = (14*256 + 16)/10 = 360.0, and z =
                    // -10.0*360.0/1000 = -3.6.
                    x = (x * 256f + y) / 10f;
                    y = (z * 256f + v) / 10f;
                    z = (x * y) / 1000f;

                    vd.setBatteryConsumption(z);

                } else if (arrayStr[i].substring(0, 3).equals("3: ")) {
                    float x = hexToSignedDecimal(arrayStr[i].substring(3, 5));

                    // The mean of b1 and byte 0 of line "3: ", both signed: b1 = 20 and "3: 16"
                    // give (20 + 22) / 2 = 21.0.
                    float z = (b1 + x) / 2f;

                    vd.setBatteryTemp(z);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            mainActivity.addLog("Failed to extract 220101");
            throw new Exception("Bad entry string");
        }
    }

    /**
     * Line "1: " gives the inside and outside values from bytes 2 and 3, each as value / 2 - 40,
     * so 0x5A = 90 gives 5.0. Line "4: " gives speed as byte 5, unscaled.
     */
    private void extract220100(String str, VehicleData vd) throws Exception {
        try {
            String[] arrayStr = str.split("\r");
            for (int i = 0 ; i < arrayStr.length ; i++) {

                if (arrayStr[i].substring(0, 3).equals("1: ")) {
                    float insideTemp = Integer.parseInt(arrayStr[i].substring(9, 11), 16);
                    float outsideTemp = Integer.parseInt(arrayStr[i].substring(12, 14), 16);

                    insideTemp = (insideTemp / 2f) - 40f;
                    outsideTemp = (outsideTemp / 2f) - 40f;

                    vd.setOutsideTemp(outsideTemp);
                    vd.setInsideTemp(insideTemp);

                } else if (arrayStr[i].substring(0, 3).equals("4: ")) {
                    float speed = Integer.parseInt(arrayStr[i].substring(18, 20), 16);

                    vd.setSpeed(speed);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mainActivity.addLog("Failed to extract 220100");
            throw new Exception("Bad entry string");
        }
    }

    /**
     * Reads two hex digits as a two's-complement byte: "7F" is 127, "80" is -128 and "FF" is -1.
     */
    private float hexToSignedDecimal(String value) {
        float decimal = Integer.parseInt(value, 16);
        if (decimal >= 128f) {
            decimal = decimal - 256;
        }
        return decimal;
    }

    /**
     * Writes the command ended by a carriage return, then joins reply lines with "\r" until an
     * empty line follows some text, or the stream ends. Leading empty lines are skipped because
     * response is still empty then. "41 00" followed by "" gives "41 00\r", which the extract
     * methods split on "\r" again.
     */
    public String sendCommand(PrintWriter out, BufferedReader in, String cmd) {

        mainActivity.addLog("Send cmd '" + cmd + "' to bluetooth device");

        try {

            out.write(cmd+"\r");
            out.flush();

            String response = "";
            String resp = in.readLine();

            while (resp != null) {

                mainActivity.addLog("Response from cmd '" + cmd + "' : " + resp);

                if (response.length() > 0) response += "\r";
                response += resp;

                if (resp.length() == 0 && response.length() > 0) break;

                resp = in.readLine();
            }

            // A 200 ms pause follows every command, so the six commands of one cycle add 1.2 s to
            // its one-second sleep.
            sleep(200);

            return response;
        } catch (Exception e){
            // Any error returns "", which holds no numbered line, so an extract call on it throws.
            e.printStackTrace();
        }

        return "";

    }
}
