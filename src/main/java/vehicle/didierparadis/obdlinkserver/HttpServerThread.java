package vehicle.didierparadis.obdlinkserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on port 8080 and hands each accepted connection to a new HttpResponseThread.
 */
public class HttpServerThread extends Thread {
    MainActivity mainActivity;
    volatile ServerSocket httpServerSocket;

    HttpServerThread(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void run() {
        try {
            httpServerSocket = new ServerSocket(8080);

            mainActivity.addMainLog("HTTP server listening on port " + httpServerSocket.getLocalPort());

            while (true) {
                Socket socket = httpServerSocket.accept();

                HttpResponseThread httpResponseThread = new HttpResponseThread(socket, mainActivity);
                httpResponseThread.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
            mainActivity.addLog("Failed to start HTTP server");
        }
    }

    /**
     * Closes the listening socket, so that accept() throws and the thread ends.
     */
    void close() {
        try {
            if (httpServerSocket != null) httpServerSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
