package app.article;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gallery screen receives its Gallery through an Intent extra. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Test
    public void galleryFromServerJsonSurvivesTheIntentExtra() throws Exception {
        Gallery gallery = new Gallery(7, "Prague", 2, 1);
        int added = gallery.addItemsFromJson(new JSONArray(
                "[{\"thumb\":\"t1.jpg\",\"img\":\"i1.jpg\",\"text\":\"First\",\"w\":800,\"h\":600},"
                        + "{\"thumb\":\"t2.jpg\",\"img\":\"i2.jpg\",\"text\":\"Second\"}]"));

        Parcel parcel = Parcel.obtain();
        gallery.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Gallery copy = Gallery.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(2, added);
        assertEquals("Prague", copy.getName());
        assertEquals(2, copy.getItemCount());
        assertEquals("i1.jpg", copy.getItem(0).getUrl());
        assertEquals(800, copy.getItem(0).getWidth());
        assertEquals("Second", copy.getItem(1).getLabel());
        assertEquals(0, copy.getItem(1).getHeight());
    }
}
