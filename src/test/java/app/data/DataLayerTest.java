/*
 * Runs the data layer against the test server. Forum refusals and statuses come back as codes. A
 * download whose body ends early reports -2 and leaves no file; a raw socket that announces more
 * bytes than it sends produces that cut-short body.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.article.Discussion;
import app.cnc.ApiRequest;
import app.cnc.HttpClientProvider;
import cz.dornetix.reflex.ScreenHost;

/**
 * The forum turns the server's refusals into its own codes; a missing thread keeps the HTTP status.
 * A download cut short leaves no partial file.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenHost.startServer();
    }

    @Test
    public void shortCommentAndMissingThreadAreReported() {
        ForumManager forum = DataManager.getForumManager();

        // A one-character comment on thread 9002 is refused, and the forum reports its own code,
        // -106.
        assertEquals(-106, forum.addComment(9002, 0, "A"));
        assertEquals(404, forum.loadThread(new Discussion(1)).getStatusCode());
    }

    @Test
    public void aDownloadCutShortLeavesNoFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cut");
        try (ServerSocket socket = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket client = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // Reads request lines until the blank line that ends the headers.
                    while (!in.readLine().isEmpty()) {
                        // the request's headers
                    }
                    // Announces 100 bytes of body but sends 4; the try then closes the socket.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nhalf".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            System.setProperty(HttpClientProvider.CONTENT_SERVER, "http://127.0.0.1:" + socket.getLocalPort());
            assertEquals(-2, ApiRequest.request("https://www.magazine.example/page").downloadFile(file).getStatusCode());
        } finally {
            // Restarts the shared test server so later tests again have a working content server
            // at the property.
            ScreenHost.startServer();
        }
        assertFalse(file.exists());
    }
}
