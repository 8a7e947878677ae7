/*
 * Robolectric test of the saved articles screen, served by the ScreenHost server. It loads article
 * 101 through the article store, moves it to offline storage, opens SavedActivity and waits for
 * the single row. It then calls the screen's swipe callback directly with a left swipe, checks
 * that the list empties, the title view shows and the article leaves the cache. Tapping the
 * snackbar's action must bring back the row and the cache entry and hide the title view.
 * swipeCallback takes the callback out of the ItemTouchHelper attached to the list.
 */
package cz.dornetix.reflex.ui.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.article.Article;
import app.data.DataManager;

import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ScreenHost;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A saved article is listed; swiping it away removes it from the offline store, undo restores it. */
@RunWith(RobolectricTestRunner.class)
public class SavedActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenHost.startServer();
    }

    @Test
    public void swipeRemovesTheSavedArticleAndUndoRestoresIt() throws Exception {
        // Only id 101 is meaningful here; empty strings and zeros fill the other fields.
        Article article = new Article(101, "", "", "", "", "", "", 0, 0, "");
        // loadArticle must return 0 before the article can be moved to offline storage.
        assertEquals(0, DataManager.getArticleStore().loadArticle(article, true));
        // moveToOfflineStorage returns true on success, and that stored copy is what the screen
        // lists.
        assertTrue(DataManager.getArticleStore().moveToOfflineStorage(article));

        SavedActivity activity = Robolectric.buildActivity(SavedActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Waits for both the count and a bound view holder, because onSwiped needs the holder.
        assertTrue(ScreenHost.runUntil(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null));

        // Calling onSwiped directly skips the touch gesture; ItemTouchHelper.LEFT is the direction
        // passed to it.
        swipeCallback(list).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // The adapter drops the row at once and is checked without waiting, while removal from the
        // store is polled below.
        assertEquals(0, list.getAdapter().getItemCount());
        // The title view shows while the list is empty and must hide again after undo.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.titleView).getVisibility());
        assertTrue(ScreenHost.runUntil(() -> !DataManager.getArticleStore().isCached(article)));

        // The snackbar's action is looked up by the material library's id and polled until the
        // snackbar exists.
        assertTrue(ScreenHost.runUntil(() -> activity.findViewById(com.google.android.material.R.id.snackbar_action) != null));
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(ScreenHost.runUntil(() -> DataManager.getArticleStore().isCached(article)));
        assertFalse(activity.findViewById(R.id.titleView).getVisibility() == View.VISIBLE);
    }

    /** The swipe callback the screen attached (the helper keeps it in a private field). */
    private static ItemTouchHelper.Callback swipeCallback(RecyclerView list) throws Exception {
        // ItemTouchHelper attaches itself to the list as an item decoration, which is how it is
        // found here.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // The callback is read by reflection from ItemTouchHelper's private mCallback
                // field, so this lookup depends on that field's name in the library.
                Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
                field.setAccessible(true);
                return (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(i));
            }
        }
        throw new AssertionError("no swipe helper");
    }
}
