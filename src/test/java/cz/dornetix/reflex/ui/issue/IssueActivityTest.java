/*
 * Robolectric tests for the issue detail screen, run against a local server that ScreenHost starts
 * once for the class. secondIssue loads the section list from the issue cache and returns the
 * issue keyed 2024-02, which three of the tests use. The tests cover the article list and the
 * redirect to purchase, a parceled copy of the issue handed back while its page download runs,
 * repeated loading of the stored index and article without growing the process's open file count,
 * and rebinding a reused article card.
 */
package cz.dornetix.reflex.ui.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;

import app.article.Article;
import app.article.Issue;
import app.data.DataManager;
import app.data.IssueCache;
import app.download.PageDownloader;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ScreenHost;
import cz.dornetix.reflex.ui.purchase.PurchaseActivity;

import ui.cards.ArticleCardHolder;

/**
 * The issue detail lists the issue's articles; without access an article opens the purchase screen.
 * The stored issue and article load again without leaving files open.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test in the class, so the section list and article requests below
        // have a server to reach.
        ScreenHost.startServer();
    }

    /**
     * Loads the section list with true as its second argument and returns the second entry; the
     * key check fails the test at once if the server's order changes, instead of letting later
     * assertions run against a different issue.
     */
    private static Issue secondIssue() {
        ArrayList<Issue> issues = new ArrayList<>();
        DataManager.getIssueCache().loadSectionList(issues, true);
        assertEquals("2024-02", issues.get(1).getKey());
        return issues.get(1);
    }

    @Test
    public void detailListsTheArticlesAndAsksForPurchase() {
        Issue issue = secondIssue();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IssueActivity.class).putExtra("iss", issue);
        IssueActivity activity = Robolectric.buildActivity(IssueActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.listView);

        // the header card and the issue's three articles
        assertTrue(ScreenHost.runUntil(() -> list.getAdapter().getItemCount() == 4));
        // Scrolling to position 1 makes RecyclerView bind the first article row, so its title can
        // be read and its view holder exists for the click below.
        list.scrollToPosition(1);
        assertTrue(ScreenHost.runUntil(() -> ScreenHost.texts(list).contains("New bridge opens over the river")));

        // The click goes to the card's container view; Robolectric records started intents instead
        // of launching them, so the next recorded intent is read back and must target
        // PurchaseActivity.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.container).performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // once the screen's tasks have ended, the issue's editorial fills the detail panel
        assertTrue(ScreenHost.runUntilTasksEnd());
        // The author is read only after runUntilTasksEnd has waited out the screen's background
        // work, so the panel has been filled when it is checked.
        assertEquals("Petr Dvorak", ((TextView) activity.findViewById(R.id.author)).getText().toString());
    }

    @Test
    public void issueHandedBackDuringItsDownloadStillReportsIt() {
        Issue issue = secondIssue();
        // loadIssueIndex returns 0 on success, which this test needs before the download starts.
        assertEquals(0, DataManager.getIssueCache().loadIssueIndex(issue));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IssueActivity.class).putExtra("iss", issue);
        // setup().pause() leaves the screen paused, as it is while an article screen covers it, so
        // the result below arrives before resume.
        ActivityController<IssueActivity> controller = Robolectric.buildActivity(IssueActivity.class, intent).setup().pause();

        // the pages download while an article screen is open, which hands back a parceled copy
        new PageDownloader(issue).start(RuntimeEnvironment.getApplication());
        // The issue is written to a Parcel, rewound to position 0 and read back through the
        // Issue(Parcel) constructor, giving a separate object with the same data, like one
        // returned from another screen.
        Parcel parcel = Parcel.obtain();
        issue.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The copy is handed back while the download started above still runs on the original
        // issue object.
        controller.get().onActivityResult(2001, 0, new Intent().putExtra("iss", new Issue(parcel)));
        controller.resume();

        View bar = controller.get().findViewById(R.id.bar);
        // The bar must first become visible and then hide once the original issue's isRunning
        // turns false; both steps are needed, because a bar that never showed would also pass the
        // second check.
        assertTrue(ScreenHost.runUntil(() -> bar.getVisibility() == View.VISIBLE));
        assertTrue(ScreenHost.runUntil(() -> !issue.isRunning() && bar.getVisibility() == View.GONE));
        // Waiting for all tasks keeps the download from carrying over into the next test.
        assertTrue(ScreenHost.runUntilTasksEnd());
    }

    @Test
    public void loadingTheStoredIssueAndItsArticleLeavesNoFileOpen() {
        IssueCache cache = DataManager.getIssueCache();
        Issue issue = secondIssue();
        assertEquals(0, cache.loadIssueIndex(issue));
        // the article with three gallery pictures
        Article article = issue.getPart(0);
        // The first article's body is fetched into the issue's file once before the loop, so the
        // loop only repeats loading of stored data.
        assertEquals(0, cache.downloadArticleBody(article.getIdText(), issue.getFile(), RuntimeEnvironment.getApplication()));

        // Counts the entries of /proc/self/fd, one per descriptor the process has open; this works
        // only where that Linux directory exists.
        int open = new File("/proc/self/fd").list().length;
        // Ten rounds of both loads: a leak of even one descriptor per round adds at least ten,
        // which breaks the bound open + 10, while up to nine descriptors opened elsewhere are
        // tolerated.
        for (int i = 0; i < 10; i++) {
            assertEquals(0, cache.loadIssueIndex(issue));
            assertEquals(0, cache.loadArticleContent(article));
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    /** A card reused for an article with a category but no picture shows the category. */
    @Test
    public void reusedCardShowsTheCategoryOfAnArticleWithoutPicture() {
        // A plain Activity serves only as the context for inflating the card, so no IssueActivity
        // loading is involved.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ArticleCardHolder card = ArticleCardHolder.create(LayoutInflater.from(host), new FrameLayout(host));
        card.bind(new Article(1, "Without a category", null, null, null, null, null, 0, 0, null));
        // The same holder is bound twice, first with no category and then with category "Culture"
        // and no picture; the check is that the subtitle's visibility from the first bind is not
        // kept.
        card.bind(new Article(2, "Without a picture", null, null, null, null, "Culture", 0, 0, null));
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.subtitle).getVisibility());
    }
}
