/*
 * Checks static file serving over the HTTP server. Both / and /index.html answer the exact bytes
 * of src/main/assets/web/index.html with an HTTP/1.0 200 header, text/html and a matching
 * Content-Length. Any other path gets a bare 404 reply.
 */
package vehicle.didierparadis.obdlinkserver;

import static org.junit.Assert.assertEquals;
import static vehicle.didierparadis.obdlinkserver.TestHelpers.get;
import static vehicle.didierparadis.obdlinkserver.TestHelpers.screen;
import static vehicle.didierparadis.obdlinkserver.TestHelpers.waitUntil;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebFilesTest {

    @Test
    public void getRootAnswersIndexHtmlFromTheAssetsAndAMissingFile404() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> screen(activity).startsWith("HTTP server listening on port 8080\n"));

        // The file is read as bytes because Content-Length counts bytes, which can differ from the
        // character count for non-ASCII text.
        byte[] index = Files.readAllBytes(Paths.get("src/main/assets/web/index.html"));
        String expected = "HTTP/1.0 200\r\nContent-Type: text/html\r\nContent-Length: " + index.length + "\r\n\r\n"
                + new String(index, "UTF-8");
        assertEquals(expected, get("/"));
        assertEquals(expected, get("/index.html"));
        assertEquals("HTTP/1.0 404 Not Found\r\n\r\n", get("/favicon.ico"));
        // /datas has no "?", so it is looked up as a file rather than served as data, and no such
        // file exists.
        assertEquals("HTTP/1.0 404 Not Found\r\n\r\n", get("/datas"));
    }
}
