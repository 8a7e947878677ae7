/*
 * Opens FeedActivity through FeedActivity.start on a bare host and rebuilds it from the recorded
 * intent, then checks its list by the view types of its rows. Paging is driven by scrollUntil,
 * which scrolls to the last row on every poll until the rows equal an expected list such as eight
 * posts. Further tests pick an author through the SelectionFragment tagged fr_slct and load the
 * unknown feed 999 to see a 404 error. Another points the client at an unreachable port while a
 * chip is closed, and one checks that a FeedView follows the last source set. postHtml reads a
 * post's HTML from the view model's items.
 */
package cz.dornetix.reflex.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.article.Feed;
import app.article.CommentListItem;
import app.cnc.HttpClientProvider;

import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ScreenHost;
import cz.dornetix.reflex.ui.common.FilterChip;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import viewmodel.FeedViewModel;

/**
 * The online feed opened as an article opens it (FeedActivity.start with the feed's source),
 * against the content server stand-in, whose feed 500 has eight posts served three per page.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedActivityTest {

    @Before
    public void setUp() throws Exception {
        ScreenHost.startServer();
    }

    private static FeedActivity open() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FeedActivity.start(new Feed.Source(500, "Election night live"), host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(FeedActivity.class, intent).setup().get();
    }

    /** The view types of the list's rows (31 a post, 1001 the progress row). */
    private static List<Integer> rows(RecyclerView list) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            types.add(list.getAdapter().getItemViewType(i));
        }
        return types;
    }

    /** Scrolls to the end of the list (which brings in the next page) until it holds the rows. */
    private static boolean scrollUntil(RecyclerView list, List<Integer> expected) {
        return ScreenHost.runUntil(() -> {
            // Scrolling to the last row brings the progress row into view, which asks for the next
            // page; the loop stops only on an exact match of types and order.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return rows(list).equals(expected);
        });
    }

    private static List<Integer> posts(int count) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            types.add(31);
        }
        return types;
    }

    @Test
    @Config(qualifiers = "h3000dp")
    public void loadsThePostsPageByPage() throws Exception {
        FeedActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.recyclerView);

        // The first page holds three posts; the rest follow while the progress row is in view (on
        // this tall screen it stays in view after each page), until an empty page ends the list.
        assertTrue(scrollUntil(list, posts(8)));
        // emptyView holds the feed's name that was passed in the Source.
        assertEquals("Election night live", ((TextView) activity.findViewById(R.id.emptyView)).getText().toString());
        list.scrollToPosition(0);
        // Back at row 0, the first post is bound again so its WebView gets its HTML.
        assertTrue(ScreenHost.runUntil(() -> postHtml(activity, 0).contains("The first results are in.")));
    }

    @Test
    public void pickingAnAuthorInTheFilterShowsOnlyTheirPosts() throws Exception {
        FeedActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertTrue(scrollUntil(list, posts(8)));

        FilterChip chip = activity.findViewById(R.id.firstFilter);
        assertEquals("Author", chip.getText().toString());
        assertTrue(chip.isShown());
        chip.performClick();
        // The picker is a fragment added asynchronously, so the wait checks both that it is found
        // by tag and that its view exists.
        assertTrue(ScreenHost.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("fr_slct") != null
                && ((SelectionFragment) activity.getSupportFragmentManager().findFragmentByTag("fr_slct")).getView() != null));
        SelectionFragment picker = (SelectionFragment) activity.getSupportFragmentManager().findFragmentByTag("fr_slct");
        assertEquals("Choose an author", ((TextView) picker.requireView().findViewById(R.id.titleView)).getText().toString());
        RecyclerView choices = picker.requireView().findViewById(R.id.recyclerView);
        // Position 1 is the choice checked here; its holder exists only after the choices load and
        // bind.
        assertTrue(ScreenHost.runUntil(() -> choices.findViewHolderForAdapterPosition(1) != null));
        View author = choices.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Reporter on site", ((TextView) author.findViewById(R.id.titleView)).getText().toString());
        author.performClick();

        // Feed 500 has two posts by the reporter (author 2).
        assertTrue(scrollUntil(list, posts(2)));
        assertEquals("Reporter on site", chip.getText().toString());
        assertTrue(ScreenHost.runUntil(() -> postHtml(activity, 0).contains("Long queues at the polling stations.")));
    }

    @Test
    public void aFailedLoadSaysWhyAndLeavesTheFiltersUsable() throws Exception {
        // Built directly from an intent with the fid and fnm extras instead of start, so the
        // unknown feed id 999 is used.
        Intent missing = new Intent(RuntimeEnvironment.getApplication(), FeedActivity.class).putExtra("fid", 999).putExtra("fnm", "Gone");
        FeedActivity gone = Robolectric.buildActivity(FeedActivity.class, missing).setup().get();
        TextView error = gone.findViewById(R.id.subtitleView);
        assertTrue(ScreenHost.runUntil(error::isShown));
        // The error text is the data_error_server string formatted with status 404.
        assertEquals(gone.getString(R.string.data_error_server, 404), error.getText().toString());

        FeedActivity activity = open();
        assertTrue(ScreenHost.runUntil(() -> rows(activity.findViewById(R.id.recyclerView)).contains(31)));
        FilterChip chip = activity.findViewById(R.id.firstFilter);
        // Port 1 on the loopback address is used so that requests made after this fail to connect.
        System.setProperty(HttpClientProvider.CONTENT_SERVER, "http://127.0.0.1:1");
        activity.onChipClose(chip);
        // Even after the failed load the list stays shown.
        assertTrue(ScreenHost.runUntil(() -> activity.findViewById(R.id.recyclerView).isShown()));
        ScreenHost.startServer();
        // The server is started again before the final check, which requires the chip to stay
        // enabled after the failure.
        assertTrue(chip.isEnabled());
    }

    /** The source card of an article follows the feed chosen while another one was loading. */
    @Test
    public void feedCardLoadsTheFeedChosenWhileAnotherWasLoading() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The card is created with a plain FrameLayout parent and never attached to a window.
        FeedView card = FeedView.create(host, new FrameLayout(host));
        card.setSourceInfo(new Feed.Source(999, "Gone"));
        // Loading starts for feed 999, then the source switches to 500 and refreshIfStale asks
        // again; the card must end with feed 500's first page of three rows.
        card.loadItems();
        card.setSourceInfo(new Feed.Source(500, "Election night live"));
        card.refreshIfStale();
        RecyclerView list = card.findViewById(R.id.recyclerView);
        assertTrue(ScreenHost.runUntil(() -> list.getAdapter().getItemCount() == 3));
        assertTrue(ScreenHost.runUntilTasksEnd());
    }

    /** The page the row's post view was given (its WebView is created when the row is bound). */
    private static String postHtml(FeedActivity activity, int row) {
        // With the activity as owner, this returns the view model the screen uses.
        FeedViewModel viewModel = new ViewModelProvider(activity).get(FeedViewModel.class);
        Feed.Comment post = (Feed.Comment) ((CommentListItem) viewModel.items.getValue().get(row)).payload;
        // A post whose row was never bound has no WebView, and one not loaded yet has no recorded
        // call; both give "" so callers keep polling.
        if (post.webView == null || shadowOf(post.webView).getLastLoadDataWithBaseURL() == null) {
            return "";
        }
        return shadowOf(post.webView).getLastLoadDataWithBaseURL().data;
    }
}
