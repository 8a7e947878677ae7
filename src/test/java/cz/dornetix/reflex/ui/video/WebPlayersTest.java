package cz.dornetix.reflex.ui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import cz.dornetix.reflex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J34/J35: the web player opens only http(s) pages, the YouTube player only a given video id. */
@RunWith(RobolectricTestRunner.class)
public class WebPlayersTest {

    @Test
    public void webVideoOpensHttpPagesOnly() {
        assertTrue(webVideo("file:///sdcard/clip.html").isFinishing());

        WebVideoActivity page = webVideo("https://video.example/clip/7");
        assertFalse(page.isFinishing());
        WebView view = page.findViewById(R.id.webView);
        assertEquals("https://video.example/clip/7", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void youTubeNeedsAVideoId() {
        Intent none = new Intent(RuntimeEnvironment.getApplication(), YouTubeActivity.class);
        assertTrue(Robolectric.buildActivity(YouTubeActivity.class, none).setup().get().isFinishing());

        Intent clip = new Intent(RuntimeEnvironment.getApplication(), YouTubeActivity.class).putExtra("vid", "a1b2c3");
        YouTubeActivity player = Robolectric.buildActivity(YouTubeActivity.class, clip).setup().get();
        WebView view = player.findViewById(R.id.webView);
        assertTrue(shadowOf(view).getLastLoadData().data.contains("https://www.youtube.com/embed/a1b2c3?"));
    }

    private static WebVideoActivity webVideo(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebVideoActivity.class).putExtra("vur", url);
        return Robolectric.buildActivity(WebVideoActivity.class, intent).setup().get();
    }
}
