/*
 * Robolectric tests for the home tab of the main screen, served by the ScreenHost server. The
 * first waits for a known article title, runs a pull-to-refresh by calling the layout's private
 * listener through reflection, and taps that article's card to check that ArticleActivity starts.
 * The second finds the first ad row, checks that its AdMobView has no ad and shows its
 * placeholder, then writes a subscription entitlement to the "access" preferences, clears
 * AccessUtils' static state and pauses and resumes until no ad row is left. adRow and cardWithText
 * are the lookups these steps share.
 */
package cz.dornetix.reflex.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.download.AccessUtils;
import cz.dornetix.ads.AdMobView;

import cz.dornetix.reflex.MainActivity;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ScreenHost;
import cz.dornetix.reflex.ui.article.ArticleActivity;

/** The home tab shows the server's home feed as cards; a card tap opens the article. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenHost.startServer();
    }

    @Test
    public void homeFeedShowsArticleCardsAndOpensTheTappedArticle() throws Exception {
        // Set before MainActivity is built, so its startup already sees this state.
        data.AppSettings.setOnboardingState(2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = activity.findViewById(R.id.viewPager);
        assertTrue(ScreenHost.runUntil(() -> ScreenHost.texts(home).contains("New bridge opens over the river")));

        RecyclerView list = home.findViewById(R.id.itemsRecycler);
        SwipeRefreshLayout refresh = home.findViewById(R.id.swipeRefreshLayout);
        assertTrue(refresh.isEnabled());
        // The listener is read from SwipeRefreshLayout's private mListener field, and calling its
        // onRefresh runs the same refresh a swipe would, without simulating touch.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Done when refreshing has stopped and rows are back in the list.
        assertTrue(ScreenHost.runUntil(() -> !refresh.isRefreshing() && list.getChildCount() > 0));

        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the start itself opened
        }
        // cardWithText searches only the rows attached to the list, so the card must be on screen.
        cardWithText(list, "New bridge opens over the river").performClick();
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
    }

    /** Ad slots without fill keep their placeholder; a reader with access gets none. */
    @Test
    public void adSlotsShowTheirPlaceholderWithoutFillAndGoAwayWithAccess() throws Exception {
        data.AppSettings.setOnboardingState(2);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View home = controller.get().findViewById(R.id.viewPager);
        RecyclerView list = home.findViewById(R.id.itemsRecycler);
        assertTrue(ScreenHost.runUntil(() -> adRow(list) >= 0));

        // runFor(300) after the scroll gives the list time to lay out the ad row before its
        // children are searched.
        list.scrollToPosition(adRow(list));
        ScreenHost.runFor(300);
        AdMobView ad = null;
        // The search stops at the first child that is an AdMobView; the list row is the ad view
        // itself.
        for (int i = 0; i < list.getChildCount() && ad == null; i++) {
            if (list.getChildAt(i) instanceof AdMobView) {
                ad = (AdMobView) list.getChildAt(i);
            }
        }
        assertFalse(ad.isAdLoaded());
        // The first child of the ad's first child is the placeholder, which stays visible because
        // no ad loaded.
        assertEquals(View.VISIBLE, ((ViewGroup) ad.getChildAt(0)).getChildAt(0).getVisibility());

        // the entitlement the server would send for a subscriber, set by the test alone
        controller.get().getSharedPreferences("access", Context.MODE_PRIVATE).edit()
                .putString("state", "{\"subscription\":true}").commit();
        // AccessUtils keeps its state in a static field; setting it to null drops the value held
        // so far, so the entitlement written above can take effect.
        Field state = AccessUtils.class.getDeclaredField("state");
        state.setAccessible(true);
        state.set(null, null);
        // Pause and resume let the screen run its resume work again, after which the list must
        // hold rows and no ad row.
        controller.pause().resume();
        assertTrue(ScreenHost.runUntil(() -> list.getAdapter().getItemCount() > 0 && adRow(list) < 0));
    }

    /** The adapter position of the first banner ad row, or -1. */
    private static int adRow(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // The null check covers a list whose adapter is not set yet, which returns -1.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // View types from 100 up count as ad rows; article rows of type 1 and the loading row
            // of type 1001 are covered by other tests, so 1001 would also pass this check.
            if (adapter.getItemViewType(i) >= 100) {
                return i;
            }
        }
        return -1;
    }

    /** The list row that shows the text. */
    static View cardWithText(RecyclerView list, String text) {
        // Only attached children are searched, not every adapter position, so a row scrolled off
        // screen is not found and the test fails with the error below.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ScreenHost.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no card shows " + text);
    }
}
