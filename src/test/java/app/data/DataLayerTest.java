package app.data;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.article.Discussion;
import cz.dornetix.reflex.ScreenHost;

/** The forum turns the server's refusals into its own codes; a missing thread keeps the HTTP status. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenHost.startServer();
    }

    @Test
    public void shortCommentAndMissingThreadAreReported() {
        ForumManager forum = DataManager.getForumManager();

        assertEquals(-106, forum.addComment(9002, 0, "A"));
        assertEquals(404, forum.loadThread(new Discussion(1)).getStatusCode());
    }
}
