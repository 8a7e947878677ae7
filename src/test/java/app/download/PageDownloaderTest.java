/*
 * Uses the second listed issue, whose table of contents loads with status 0, to run PageDownloader
 * twice. The first run starts after the issue was put in the running state; it checks that the run
 * ends, the loader is unregistered and the pool threads finish. The second run starts offline,
 * with a listener that records error codes.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.article.Article;
import app.article.Issue;
import app.data.DataManager;
import cz.dornetix.reflex.ScreenHost;

/**
 * The article download of an issue with a table of contents. The issue list marks the issue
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
        DataManager.getIssueCache().loadSectionList(issues, true);
        Issue issue = issues.get(1);
        // Puts the issue in the running state before PageDownloader starts, as the issue list
        // does.
        issue.setRunningOnMain(true, 0, RuntimeEnvironment.getApplication());
        assertEquals(0, DataManager.getIssueCache().loadIssueIndex(issue));

        // Threads live before the run; any new thread named pool-, the default name from
        // Executors' thread factory, must be gone when the run ends.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        new PageDownloader(issue).start(RuntimeEnvironment.getApplication());

        assertTrue(ScreenHost.runUntil(() -> !issue.isRunning()));
        // No loader is registered for the issue once the run is over.
        assertNull(DataManager.getIssueCache().findLoader(issue));
        // the run's pool threads end with it
        assertTrue(ScreenHost.runUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().startsWith("pool-"))));
    }

    @Test
    public void pagesFailingTogetherEndTheRunOnce() {
        ArrayList<Issue> issues = new ArrayList<>();
        DataManager.getIssueCache().loadSectionList(issues, true);
        Issue issue = issues.get(1);
        assertEquals(0, DataManager.getIssueCache().loadIssueIndex(issue));
        // With no active network, every page download fails.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        List<Integer> codes = new ArrayList<>();
        // Only error codes are recorded; a second code would show that the run ended twice.
        Issue.DownloadListener listener = new Issue.DownloadListener() {
            public void onProgress(Issue issue, int progress) {}
            public void onActiveChanged(Issue issue, boolean active) {}
            public void onErrorCode(Issue issue, int code) { codes.add(code); }
            public void onPartChanged(Issue issue, Article part) {}
        };
        issue.setListener(listener);

        new PageDownloader(issue).start(RuntimeEnvironment.getApplication());

        // every page fails offline; the run ends once, with the first failure's code
        assertTrue(ScreenHost.runUntil(() -> issue.getParts().stream().noneMatch(p -> ((Article) p).getPosition() == 2)));
        // Exactly one code, -3, comes from all the offline failures together.
        assertEquals(List.of(-3), codes);
    }
}
