package cz.dornetix.reflex.ui.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.article.Article;
import app.article.Gallery;
import app.data.DataManager;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ScreenHost;

/** J32: an article's gallery opens in the photo pager, which shows the server's pictures. */
@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenHost.startServer();
    }

    @Test
    public void pagerShowsThePictures() {
        Article article = new Article(101, "", "", "", "", "", "", 0, 0, "");
        assertEquals(0, DataManager.getArticleStore().loadArticle(article, true));
        Gallery gallery = article.getPoll();

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PhotoGalleryActivity.open(gallery, 1, caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertNotNull(intent);
        PhotoGalleryActivity activity = Robolectric.buildActivity(PhotoGalleryActivity.class, intent).setup().get();

        TextView counter = activity.findViewById(R.id.page_counter);
        assertEquals("2 / 3", counter.getText().toString());
        ViewPager pager = activity.findViewById(R.id.pager);
        assertTrue(ScreenHost.runUntil(() -> {
            GalleryPage page = (GalleryPage) pager.findViewWithTag(pager.getCurrentItem());
            return page != null && ((ImageView) page.findViewById(R.id.albumItemPhoto)).getDrawable() != null;
        }));
        GalleryPage page = (GalleryPage) pager.findViewWithTag(pager.getCurrentItem());
        assertEquals("Photo 2 of New bridge opens over the river", ((TextView) page.findViewById(R.id.albumItemText)).getText().toString());
    }
}
