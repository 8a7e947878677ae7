/*
 * Downloads the first listed issue with IssueDownloader, then waits for it to stop being active
 * and for its executor threads to end. It then checks four non-empty page files under the issue's
 * directory, the issue's verified state and its page count. Finally it checks that a freshly
 * started IssueListActivity shows the pages' summed size.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import app.article.Issue;
import app.cnc.ScreenUtils;
import app.data.DataManager;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ScreenHost;
import cz.dornetix.reflex.ui.issue.IssueListActivity;

/**
 * The print download fetches every page into the issue's directory and verifies it; the issue
 * list then shows the issue's size.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueDownloaderTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenHost.startServer();
    }

    @Test
    public void pagesAreDownloadedIntoTheIssueDirectoryAndItsCardShowsTheirSize() {
        ArrayList<Issue> issues = new ArrayList<>();
        // Loads the issue list from the test server; its first entry is the print issue used
        // below.
        DataManager.getIssueCache().loadSectionList(issues, true);
        Issue issue = issues.get(0);

        // Snapshot of live threads, so pool threads started by the run can be told apart from
        // older ones.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        new IssueDownloader(issue).start(RuntimeEnvironment.getApplication());
        // start marks the issue active before returning.
        assertTrue(issue.isActive());
        assertTrue(ScreenHost.runUntil(() -> !issue.isActive()));
        // the run's pool threads end with it
        assertTrue(ScreenHost.runUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().startsWith("pool-"))));

        File pages = new File(issue.getFile(), "a");
        long size = 0;
        // Pages sit in subdirectory a, named 0 to 3; their lengths add up to the size the card
        // should show.
        for (int page = 0; page < 4; page++) {
            assertTrue(new File(pages, Integer.toString(page)).length() > 0);
            size += new File(pages, Integer.toString(page)).length();
        }
        assertTrue(issue.isVerified());
        assertEquals(4, issue.getPageCount());

        // The issue list, loaded again, shows the downloaded print issue with the size of its pages.
        IssueListActivity activity = Robolectric.buildActivity(IssueListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertTrue(ScreenHost.runUntil(() -> list.findViewHolderForAdapterPosition(0) != null));
        TextView downloaded = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.download_date);
        // The card shows the summed byte count, cast to int and formatted by
        // ScreenUtils.formatValue.
        assertEquals(ScreenUtils.formatValue((int) size), downloaded.getText().toString());
    }
}
