/*
 * Answers one HTTP connection. run() reads the request line and drains the header, turns the path
 * into a file name and picks a handler by its extension. Asset files are copied from the app's
 * "web" assets folder by sendFile, while an extensionless path carrying "?datas" gets a JSON
 * snapshot of the activity's vehicle readings through sendJson. Each handler closes the socket
 * once it has written a reply, and run() relies on this: a socket still open afterwards means
 * nothing was sent, so run() writes a 404. msgLog is shared between sendFile's error path and
 * run(), and both log it through the activity's UI thread.
 */
package vehicle.didierparadis.obdlinkserver;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import vehicle.didierparadis.obdlinkserver.vehicle.didierparadis.odblinkserver.data.VehicleData;

public class HttpResponseThread extends Thread {
    Socket socket;
    MainActivity mainActivity;
    /**
     * sendFile reads the whole file into this buffer, so one response body carries at most
     * 1,000,000 bytes.
     */
    byte[] content = new byte[1000000]; // max 1M
    /**
     * Holds the text for the UI-thread log. sendFile's catch replaces it with the exception text,
     * then run() appends the request line, so a failed asset logs both.
     */
    String msgLog = "";

    HttpResponseThread(Socket socket, MainActivity mainActivity){
        this.socket = socket;
        this.mainActivity = mainActivity;
    }

    public void run() {
        try {
            String request;
            BufferedReader is;
            is = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Only this first line, the request line, is parsed; the header lines read below are
            // only logged.
            request = is.readLine();
            String buff = is.readLine();
            Log.i("http header ", request + " --- " + buff );

            // Reads until the blank line that ends the header, or the end of the stream, so the
            // reply is written only after the client's whole header has been consumed; a body is
            // never read.
            while(!(buff == null || buff.length() <= 0)){
                Log.i("http header ", request + " --- " + buff );
                buff = is.readLine();
            }

            DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

            // Default
            String htmlFile = "";
            // Analyse de Request du header
            if( request != null ){
                // Drops the first four characters, which fit a "GET " method and its space, then
                // cuts at " HTTP": "GET /app.js HTTP/1.1" gives "/app.js".
                htmlFile = request.substring(4);
                htmlFile = htmlFile.substring(0, htmlFile.indexOf(" HTTP"));
                htmlFile = htmlFile.trim();

                // Si root request
                if( htmlFile.equals("") || htmlFile.equals("/") ){
                    // An empty path or "/" becomes the index page, so it takes the html case
                    // below.
                    htmlFile = "/index.html";
                }

                // Check type of file envoye par le request
                String ext="";

                // The last dot decides, so "/lib/a.min.js" gives "js". A path without a dot, such
                // as "/?datas", keeps ext empty, which is how the data request reaches case 9.
                int dotPos = htmlFile.lastIndexOf(".");
                if (dotPos >= 0) {
                    ext = htmlFile.substring(dotPos + 1);
                }

                // Extensions not listed keep -1 and fall to default, answered with 404 below.
                int iExt = -1;
                switch(ext){
                    case "html":
                        iExt = 0;
                        break;
                    case "ico":
                        iExt = 1;
                        break;
                    case "js":
                        iExt = 2;
                        break;
                    case "css":
                        iExt = 3;
                        break;
                    case "svg":
                        iExt = 4;
                        break;
                    case "png":
                        iExt = 5;
                        break;
                    case "woff2":
                        iExt = 6;
                        break;
                    case "woff":
                        iExt = 7;
                        break;
                    case "ttf":
                        iExt = 8;
                        break;
                    case "":
                        iExt = 9;
                        break;
                }

                // Maps the extension code to a Content-Type; woff and woff2 are sent as generic
                // binary, and case 9 has no file to send.
                switch (iExt) {
                    case 0:// Html
                        sendFile( dos, htmlFile, "text/html");
                        break;
                    case 1:// icon
                        sendFile( dos, htmlFile, "image/x-icon");
                        break;
                    case 2:// js
                        sendFile( dos, htmlFile, "text/javascript");
                        break;
                    case 3:// css
                        sendFile( dos, htmlFile, "text/css");
                        break;
                    case 4:// svg
                        sendFile( dos, htmlFile, "image/svg+xml");
                        break;
                    case 5:// png
                        sendFile( dos, htmlFile, "image/png");
                        break;
                    case 6:// woff2
                        sendFile( dos, htmlFile, "application/octet-stream");
                        break;
                    case 7:// woff
                        sendFile( dos, htmlFile, "application/octet-stream");
                        break;
                    case 8:// ttf
                        sendFile( dos, htmlFile, "font/ttf");
                        break;
                    case 9:// datas
                        // The query is matched anywhere in the raw request line. An extensionless
                        // path without it writes nothing, which leaves the 404 below.
                        if (request.contains("?datas")) {

                            // Copies the synchronised list in one call, so the loop below walks a
                            // snapshot while the OBD thread keeps adding.
                            List<VehicleData> listDatas = new ArrayList<>(mainActivity.arrayVehicleData);
                            Iterator<VehicleData> iter = listDatas.iterator();

                            // currentTimestamp is the server clock in milliseconds since the
                            // epoch, so a client can compare it with each entry's timestamp. With
                            // two entries the result looks like {"currentTimestamp": N,"datas":
                            // [{...},{...}]}.
                            StringBuffer sbJson = new StringBuffer("{\"currentTimestamp\": "+new Date().getTime()+",");
                            sbJson.append("\"datas\": [");

                            boolean notFirst = false;
                            while (iter.hasNext()) {

                                VehicleData v = iter.next();

                                // Puts a comma before every entry except the first, so an empty
                                // list gives "datas": [].
                                if (notFirst) sbJson.append(",");
                                else notFirst = true;

                                sbJson.append("{\"timestamp\": "+v.getTimestamp()+",");
                                sbJson.append("\"batteryTemp\": "+v.getBatteryTemp()+",");
                                sbJson.append("\"batteryPercent\": "+v.getBatteryPercent()+",");
                                sbJson.append("\"outsideTemp\": "+v.getOutsideTemp()+",");
                                sbJson.append("\"insideTemp\": "+v.getInsideTemp()+",");
                                sbJson.append("\"speed\": "+v.getSpeed()+",");
                                sbJson.append("\"batteryConsumption\": "+v.getBatteryConsumption()+"}");

                            }
                            sbJson.append("]}");

                            sendJson( dos, sbJson.toString());
                        }
                        break;
                    default:
                        break;
                }

            }

            // No case wrote a response (unlisted extension, extensionless path without "?datas",
            // missing asset): 404, so that the client does not wait.
            if (!socket.isClosed()) {
                // Only the status line and the blank line are sent, with no headers or body,
                // before closing.
                dos.writeBytes("HTTP/1.0 404 Not Found\r\n\r\n");
                socket.close();
            }

            msgLog += "Request of "+ request +" ("+ htmlFile +")\n";

            // The Runnable reads msgLog when it runs on the UI thread, not when it is posted.
            mainActivity.runOnUiThread( new Runnable() {
                public void run() {
                    Log.i("test",msgLog);
                }
            });

        } catch( IOException e ){
            // An IOException while reading the request or writing the 404 skips the log step.
            e.printStackTrace();
        }
    }

    private void sendHtml( DataOutputStream dos, String htmlStr ){
        try {
            dos.writeBytes( "HTTP/1.0 200\r\n");
            dos.writeBytes("Content-Type: text/html\r\n");
            dos.writeBytes("Content-Length: " + (htmlStr.length()) + "\r\n");
            dos.writeBytes("\r\n");
            dos.writeBytes(htmlStr + "\r\n");
            dos.flush();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Content-Length counts characters. writeBytes sends only the low byte of each char, so one
     * char is one byte and the count matches what is written. Closing the socket here is what
     * tells run() not to add a 404.
     */
    private void sendJson( DataOutputStream dos, String jsonStr ){
        try {
            dos.writeBytes( "HTTP/1.0 200\r\n");
            dos.writeBytes("Content-Type: application/json\r\n");
            dos.writeBytes("Content-Length: " + (jsonStr.length()) + "\r\n");
            dos.writeBytes("\r\n");
            dos.writeBytes(jsonStr);
            dos.flush();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves one asset with the given Content-Type. It reads into the shared content buffer,
     * writes the status, type, length and bytes, then closes the socket. On IOException it logs
     * and leaves the socket open, so run() follows with a 404.
     */
    private void sendFile( DataOutputStream dos, String htmlFile, String contentType ){
        // Load file and send to http
        try {

            // The path maps onto the assets folder, e.g. "/index.html" opens "web/index.html". A
            // missing asset throws IOException, and run() answers 404.
            InputStream is = mainActivity.getAssets().open("web"+htmlFile);

            // One read may return only a part: read until the end of the file or a full buffer.
            int countContent = 0;
            int count;
            // read returns -1 at the end of the file, and 0 once the buffer is full because the
            // length asked for is then 0; both end the loop. A 2,500-byte file read in chunks of
            // 1,024, 1,024 and 452 ends with countContent at 2500.
            while ((count = is.read(content, countContent, content.length - countContent)) > 0) {
                countContent += count;
            }
            is.close();
            dos.writeBytes( "HTTP/1.0 200\r\n" );
            dos.writeBytes( "Content-Type: "+ contentType +"\r\n" );
            dos.writeBytes( "Content-Length: "+ countContent +"\r\n" );
            dos.writeBytes( "\r\n" );
            dos.write(content, 0, countContent );

            socket.close();
        } catch (IOException e1) {
            // Replaces msgLog rather than appending to it; run() adds the request line afterwards.
            msgLog = e1.toString();
            mainActivity.runOnUiThread( new Runnable() {
                public void run() {
                    Log.i("Test Error ",msgLog);
                }
            });

            e1.printStackTrace();
        }
    }
}
