/*
 * Robolectric test of a category tab on the main screen, served by the ScreenHost server. It sets
 * the onboarding state to 2, waits for the pager's five tabs, switches to the second tab and takes
 * the resumed CategoryFragment. It then keeps scrolling to the end of the list until all seven
 * articles (row type 1) are present and the loading row (type 1001) is gone. Finally it taps the
 * first row and checks that ArticleActivity is started.
 */
package cz.dornetix.reflex.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.dornetix.reflex.MainActivity;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ScreenHost;
import cz.dornetix.reflex.ui.article.ArticleActivity;

/** A category tab loads its first page from the server, the next pages while the list end shows. */
@RunWith(RobolectricTestRunner.class)
public class CategoryPageTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenHost.startServer();
    }

    @Test
    public void categoryTabPagesThroughItsArticles() {
        // Set before MainActivity is built, so its startup already sees this state.
        data.AppSettings.setOnboardingState(2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertTrue(ScreenHost.runUntil(() -> pager.getAdapter().getCount() == 5));
        // false turns off the scroll animation, so the tab changes at once.
        pager.setCurrentItem(1, false);
        // Only a resumed CategoryFragment is taken; findFirst().get() fails the test if there is
        // none.
        CategoryFragment page = (CategoryFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CategoryFragment && f.isResumed()).findFirst().get();
        RecyclerView list = page.getView().findViewById(R.id.itemsRecycler);
        // More than three items means the first page has arrived.
        assertTrue(ScreenHost.runUntil(() -> list.getAdapter().getItemCount() > 3));

        // Home news has seven articles, three a page: after the short third page the empty fourth
        // one removes the loading row (1001).
        assertTrue(ScreenHost.runUntil(() -> {
            // Each poll scrolls to the current last row, which shows the loading row and asks for
            // the next page; with seven articles at three a page the pages hold 3, 3 and 1, then
            // an empty one ends the paging.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            List<Integer> rows = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                rows.add(list.getAdapter().getItemViewType(i));
            }
            return Collections.frequency(rows, 1) == 7 && !rows.contains(1001);
        }));

        // getNextStartedActivity removes one recorded intent per call, so this loop empties the
        // queue and the intent read after the tap is the tap's own.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the start itself opened
        }
        list.scrollToPosition(0);
        // Waits for row 0 to be laid out again after scrolling back to the top.
        assertTrue(ScreenHost.runUntil(() -> list.getLayoutManager().findViewByPosition(0) != null));
        View card = list.getLayoutManager().findViewByPosition(0);
        card.performClick();
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
    }
}
