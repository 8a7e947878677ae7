package cz.dornetix.reflex.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.dornetix.reflex.MainActivity;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ScreenHost;
import cz.dornetix.reflex.ui.article.ArticleActivity;

/** J3: the home tab shows the server's home feed as cards; a card tap opens the article. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenHost.startServer();
    }

    @Test
    public void homeFeedShowsArticleCardsAndOpensTheTappedArticle() throws Exception {
        data.AppSettings.setOnboardingState(2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = activity.findViewById(R.id.viewPager);
        assertTrue(ScreenHost.runUntil(() -> ScreenHost.texts(home).contains("New bridge opens over the river")));

        RecyclerView list = home.findViewById(R.id.itemsRecycler);
        SwipeRefreshLayout refresh = home.findViewById(R.id.swipeRefreshLayout);
        assertTrue(refresh.isEnabled());
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertTrue(ScreenHost.runUntil(() -> !refresh.isRefreshing() && list.getChildCount() > 0));

        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the start itself opened
        }
        cardWithText(list, "New bridge opens over the river").performClick();
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
    }

    /** The list row that shows the text. */
    static View cardWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ScreenHost.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no card shows " + text);
    }
}
