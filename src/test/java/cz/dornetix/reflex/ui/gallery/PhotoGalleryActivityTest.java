/*
 * Checks PhotoGalleryActivity against the content server in two ways. A gallery taken from a fully
 * loaded article is opened with open at index 1. Summary-only galleries are opened through launch,
 * so the activity fetches the pictures itself. shownCaption waits until the current page exists
 * and every GalleryPage child of the pager has a drawable, then reads the caption. The last test
 * expects the error view shown and the pager gone for gallery 999.
 */
package cz.dornetix.reflex.ui.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.stream.IntStream;

import app.article.Article;
import app.article.Gallery;
import app.data.DataManager;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ScreenHost;

/**
 * An article's gallery opens in the photo pager, which shows the server's pictures; one opened
 * with only its summary loads them first.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenHost.startServer();
    }

    @Test
    public void pagerShowsThePictures() {
        Article article = new Article(101, "", "", "", "", "", "", 0, 0, "");
        // The test requires loadArticle to return 0 for article 101 before the article's gallery
        // is read.
        assertEquals(0, DataManager.getArticleStore().loadArticle(article, true));
        Gallery gallery = article.getPoll();

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Index 1 is the second picture, so the counter reads "2 / 3" for a three-picture gallery.
        PhotoGalleryActivity.open(gallery, 1, caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertNotNull(intent);
        PhotoGalleryActivity activity = Robolectric.buildActivity(PhotoGalleryActivity.class, intent).setup().get();

        TextView counter = activity.findViewById(R.id.page_counter);
        assertEquals("2 / 3", counter.getText().toString());
        assertEquals("Photo 2 of New bridge opens over the river", shownCaption(activity));
    }

    /** The caption of the pager's current page once its picture and its neighbours' show. */
    private static String shownCaption(PhotoGalleryActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // The current page is found by a tag equal to its position; every GalleryPage child,
        // neighbours included, must have a drawable before the caption is read.
        assertTrue(ScreenHost.runUntil(() -> pager.findViewWithTag(pager.getCurrentItem()) != null
                && IntStream.range(0, pager.getChildCount()).mapToObj(pager::getChildAt).noneMatch(page ->
                        page instanceof GalleryPage && ((ImageView) page.findViewById(R.id.albumItemPhoto)).getDrawable() == null)));
        GalleryPage page = (GalleryPage) pager.findViewWithTag(pager.getCurrentItem());
        return ((TextView) page.findViewById(R.id.albumItemText)).getText().toString();
    }

    /** Opens a gallery as launch does past 300 pictures: with only its summary, the pictures to load. */
    private static PhotoGalleryActivity openSummary(Gallery summary) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PhotoGalleryActivity.launch(summary, 0, true, null, caller);
        return Robolectric.buildActivity(PhotoGalleryActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    @Test
    public void galleryOpenedWithItsSummaryLoadsItsPictures() {
        // The summary carries id 101, the article's title and a count of 3, so the counter reads
        // "1 / 3" once the pictures load.
        PhotoGalleryActivity activity = openSummary(new Gallery(101, "New bridge opens over the river", 3, 0));

        assertEquals("Photo 1 of New bridge opens over the river", shownCaption(activity));
        assertEquals("1 / 3", ((TextView) activity.findViewById(R.id.page_counter)).getText().toString());
    }

    @Test
    public void galleryTheServerDoesNotKnowShowsTheErrorView() {
        PhotoGalleryActivity activity = openSummary(new Gallery(999, "Unknown", 3, 0));

        // Polls until the error view becomes VISIBLE; the pager must then be GONE rather than
        // shown empty.
        assertTrue(ScreenHost.runUntil(() -> activity.findViewById(R.id.error).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
    }
}
