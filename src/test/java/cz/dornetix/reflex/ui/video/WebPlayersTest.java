/*
 * Robolectric tests start WebVideoActivity and YouTubeActivity from their launch intents and read
 * the results through the WebView's shadow. The page address travels in the "vur" extra and the
 * video id in "vid". A file address makes the web activity finish at once, while an https address
 * is loaded unchanged. The third test drives the WebViewClient each activity installed: the page
 * finishes, main-looper time passes, then one subresource fails, and the loading view must stay
 * gone.
 */
package cz.dornetix.reflex.ui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.dornetix.reflex.R;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web player opens only http(s) pages, the YouTube player only a given video id. */
@RunWith(RobolectricTestRunner.class)
public class WebPlayersTest {

    @Test
    public void webVideoOpensHttpPagesOnly() {
        // setup runs through onCreate, so a rejected address already shows as a finishing
        // activity.
        assertTrue(webVideo("file:///sdcard/clip.html").isFinishing());

        WebVideoActivity page = webVideo("https://video.example/clip/7");
        assertFalse(page.isFinishing());
        WebView view = page.findViewById(R.id.webView);
        // The shadow records each loadUrl call, so equality shows the address is passed through as
        // given.
        assertEquals("https://video.example/clip/7", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void youTubeNeedsAVideoId() {
        Intent none = new Intent(RuntimeEnvironment.getApplication(), YouTubeActivity.class);
        // An intent without the "vid" extra is rejected the same way as a bad page address.
        assertTrue(Robolectric.buildActivity(YouTubeActivity.class, none).setup().get().isFinishing());

        Intent clip = new Intent(RuntimeEnvironment.getApplication(), YouTubeActivity.class).putExtra("vid", "a1b2c3");
        YouTubeActivity player = Robolectric.buildActivity(YouTubeActivity.class, clip).setup().get();
        WebView view = player.findViewById(R.id.webView);
        // The player hands the WebView an HTML string rather than an address, so the check
        // searches that data for the embed address built from the id, with a query string
        // following it.
        assertTrue(shadowOf(view).getLastLoadData().data.contains("https://www.youtube.com/embed/a1b2c3?"));
    }

    @Test
    public void aFailedResourceLeavesTheShownPage() {
        WebVideoActivity page = webVideo("https://video.example/clip/7");
        // Both activities go through the same helper, so the rule that a failed image keeps the
        // page holds for both.
        failResourceAfterLoad(page.findViewById(R.id.webView));
        assertEquals(View.GONE, page.findViewById(R.id.loadingView).getVisibility());

        Intent clip = new Intent(RuntimeEnvironment.getApplication(), YouTubeActivity.class).putExtra("vid", "a1b2c3");
        YouTubeActivity player = Robolectric.buildActivity(YouTubeActivity.class, clip).setup().get();
        failResourceAfterLoad(player.findViewById(R.id.webView));
        assertEquals(View.GONE, player.findViewById(R.id.loadingView).getVisibility());
    }

    /** The page finishes and shows, then one image request of it fails. */
    private static void failResourceAfterLoad(WebView view) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The shadow WebView loads nothing, so the client's callbacks are called directly; the
        // same address is passed for the YouTube player too.
        client.onPageFinished(view, "https://video.example/clip/7");
        // Advancing the main looper by 500 ms runs any work the client posted with a delay up to
        // that long, before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, view.getVisibility());
        // isForMainFrame returns false, which marks the failing request as a part of the page
        // rather than the page itself; the error argument is null.
        client.onReceivedError(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://video.example/pixel.gif"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, null);
    }

    private static WebVideoActivity webVideo(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebVideoActivity.class).putExtra("vur", url);
        return Robolectric.buildActivity(WebVideoActivity.class, intent).setup().get();
    }
}
