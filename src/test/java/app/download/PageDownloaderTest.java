package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.article.Issue;
import app.data.DataManager;
import cz.dornetix.reflex.ScreenHost;

/**
 * J22: the article download of an issue with a table of contents. The issue list marks the issue
 * running before it hands it to PageDownloader, which must still run, end the running state and
 * unregister.
 */
@RunWith(RobolectricTestRunner.class)
public class PageDownloaderTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenHost.startServer();
    }

    @Test
    public void articlesOfAnIssueMarkedRunningAreDownloaded() {
        ArrayList<Issue> issues = new ArrayList<>();
        DataManager.getSettings().loadSectionList(issues, true);
        Issue issue = issues.get(1);
        issue.setRunningOnMain(true, 0, RuntimeEnvironment.getApplication());
        assertEquals(0, DataManager.getSettings().loadIssueIndex(issue));

        new PageDownloader(issue).start(RuntimeEnvironment.getApplication());

        assertTrue(ScreenHost.runUntil(() -> !issue.isRunning()));
        assertNull(DataManager.getSettings().findLoader(issue));
    }
}
