/*
 * Robolectric tests for the print reader, served by the ScreenHost server. Before each test,
 * downloadIssue takes the first issue from the section list, downloads it with IssueDownloader
 * until it is verified and no longer active, and builds a plain caller activity. Each test calls
 * PrintActivity.launch from that caller and builds the reader from the intent it recorded. Without
 * a stored receipt the reader finishes at once; with one it shows page 1 of 4, or, on a wide
 * landscape screen, opens on the spread holding the stored page counter.
 */
package cz.dornetix.reflex.ui.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import app.article.Issue;
import app.data.DataManager;
import app.download.IssueDownloader;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ScreenHost;

/** The print reader opens only with a purchase of the issue and shows its downloaded pages. */
@RunWith(RobolectricTestRunner.class)
public class PrintActivityTest {

    /**
     * The issue downloaded in downloadIssue and launched by each test.
     */
    private Issue issue;
    /**
     * Plain activity that launch starts the reader from, so the started intent can be read back
     * through its shadow.
     */
    private Activity caller;

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenHost.startServer();
    }

    @Before
    public void downloadIssue() {
        ArrayList<Issue> issues = new ArrayList<>();
        DataManager.getIssueCache().loadSectionList(issues, true);
        issue = issues.get(0);
        new IssueDownloader(issue).start(RuntimeEnvironment.getApplication());
        // Waits until the download has verified the issue and is no longer active, so every test
        // starts with the pages downloaded.
        assertTrue(ScreenHost.runUntil(() -> issue.isVerified() && !issue.isActive()));
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void withoutAPurchaseTheReaderCloses() {
        // launch only records an intent on the caller; the reader itself is built from that
        // recorded intent.
        PrintActivity.launch(issue, caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class, intent).setup().get();

        // isFinishing right after setup shows that the reader closed itself while it was being
        // created.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPurchasedIssueShowsItsPages() {
        // A receipt stored under the issue's cache name, a JSON object with a purchase token, is
        // what the reader accepts as a purchase here.
        data.AppSettings.storeReceipt(issue.getCacheName(), "{\"purchaseToken\":\"test-token\"}");
        PrintActivity.launch(issue, caller);
        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();

        // "1 / 4" shows the reader opened on the first of the issue's four pages.
        assertEquals("1 / 4", ((TextView) activity.findViewById(R.id.page_number)).getText().toString());
        ViewPager pager = activity.findViewById(R.id.page_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // the first page and the next one, which the pager keeps ready
        assertTrue(ScreenHost.runUntil(() -> pager.getChildCount() == 2
                && ((ImageView) pager.getChildAt(0)).getDrawable() != null && ((ImageView) pager.getChildAt(1)).getDrawable() != null));
    }

    /**
     * The qualifiers give a 1280 by 800 dp landscape screen, the configuration in which the reader
     * shows pages as spreads.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void doublePageReaderOpensOnTheLastPageSeen() {
        data.AppSettings.storeReceipt(issue.getCacheName(), "{\"purchaseToken\":\"test-token\"}");
        // Stores 3 as the issue's page counter before launch; this is the position the reader must
        // restore.
        DataManager.getIssueCache().writeIssueCounter(issue, 3);
        PrintActivity.launch(issue, caller);
        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();

        // spreads [1], [2-3], [4]: the fourth page is the third spread
        assertEquals("4 / 4", ((TextView) activity.findViewById(R.id.page_number)).getText().toString());
        // Waits for the reader's loads to end, so they do not carry over into the next test.
        assertTrue(ScreenHost.runUntilTasksEnd());
    }
}
