package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import app.article.Issue;
import app.data.DataManager;
import cz.dornetix.reflex.ScreenHost;

/** J22: the print download fetches every page into the issue's directory and verifies it. */
@RunWith(RobolectricTestRunner.class)
public class IssueDownloaderTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenHost.startServer();
    }

    @Test
    public void pagesAreDownloadedIntoTheIssueDirectory() {
        ArrayList<Issue> issues = new ArrayList<>();
        DataManager.getSettings().loadSectionList(issues, true);
        Issue issue = issues.get(0);

        new IssueDownloader(issue).start(RuntimeEnvironment.getApplication());
        assertTrue(issue.isActive());
        assertTrue(ScreenHost.runUntil(() -> !issue.isActive()));

        File pages = new File(issue.getFile(), "a");
        for (int page = 0; page < 4; page++) {
            assertTrue(new File(pages, Integer.toString(page)).length() > 0);
        }
        assertTrue(issue.isVerified());
        assertEquals(4, issue.getPageCount());
    }
}
