package cz.dornetix.reflex.ui.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.article.Article;
import app.cnc.HttpClientProvider;
import app.data.DataManager;

import contentserver.ContentServer;

import cz.dornetix.reflex.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J24: a saved article is listed; swiping it away removes it from the offline store, undo restores it. */
@RunWith(RobolectricTestRunner.class)
public class SavedActivityTest {

    @Test
    public void swipeRemovesTheSavedArticleAndUndoRestoresIt() throws Exception {
        ContentServer server = ContentServer.start(0);
        System.setProperty(HttpClientProvider.CONTENT_SERVER, server.url());
        try {
            Article article = new Article(101, "", "", "", "", "", "", 0, 0, "");
            assertEquals(0, DataManager.getArticleStore().loadArticle(article, true));
            assertTrue(DataManager.getArticleStore().moveToOfflineStorage(article));

            SavedActivity activity = Robolectric.buildActivity(SavedActivity.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.recyclerView);
            waitFor(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);

            swipeCallback(list).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
            assertEquals(0, list.getAdapter().getItemCount());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.titleView).getVisibility());
            waitFor(() -> !DataManager.getArticleStore().isCached(article));

            waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_action) != null);
            activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
            assertEquals(1, list.getAdapter().getItemCount());
            waitFor(() -> DataManager.getArticleStore().isCached(article));
            assertFalse(activity.findViewById(R.id.titleView).getVisibility() == View.VISIBLE);
        } finally {
            System.clearProperty(HttpClientProvider.CONTENT_SERVER);
            server.stop();
        }
    }

    /** The swipe callback the screen attached (the helper keeps it in a private field). */
    private static ItemTouchHelper.Callback swipeCallback(RecyclerView list) throws Exception {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
                field.setAccessible(true);
                return (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(i));
            }
        }
        throw new AssertionError("no swipe helper");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
