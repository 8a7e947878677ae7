/*
 * Exercises ArticleActivity against the content server: each test opens an article through
 * ArticleActivity.openArticle on a bare host and builds the activity from the intent it recorded.
 * The body is read from the last loadDataWithBaseURL call on the WebView with id webVideoPlayer.
 * Links are tapped by handing a proxied WebResourceRequest to that WebView's client, and the
 * screens they start are read from the host shadow. One test calls the article store's
 * replaceIframe by reflection. The premium test fakes page completion, a height and a draw pass so
 * the lock row appears.
 */
package cz.dornetix.reflex.ui.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import app.article.Article;
import app.data.DataManager;

import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ScreenHost;
import cz.dornetix.reflex.ui.purchase.PurchaseActivity;
import cz.dornetix.reflex.ui.video.YouTubeActivity;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The article reader opened as the other screens open it, with the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest {

    /**
     * A fresh host per test, so getNextStartedActivity in open sees the intent that openArticle
     * just recorded and no earlier one.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        ScreenHost.startServer();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ArticleActivity open(int articleId) {
        ArticleActivity.openArticle(new Article(articleId), host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
    }

    /** The HTML the page's body WebView was given, or "" before the body is loaded. */
    private static String body(Activity activity) {
        WebView webView = activity.findViewById(R.id.webVideoPlayer);
        // A missing view and a missing load both end as null here, so callers can poll with
        // contains without null checks.
        ShadowWebView.LoadDataWithBaseURL data = webView == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL();
        return data == null ? "" : data.data;
    }

    /**
     * Returns the first adapter position whose view type equals type, or -1 when none does yet;
     * callers poll it because rows are added as loading proceeds.
     */
    private static int rowOfType(RecyclerView list, int type) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == type) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void openingAnArticleShowsItsTitleAndBodyFromTheServer() throws Exception {
        ArticleActivity activity = open(101);

        // runUntil keeps running tasks until the body holds the article's text; title and subtitle
        // are checked only after that, once the article has loaded.
        assertTrue(ScreenHost.runUntil(() -> body(activity).contains("The new bridge opened to traffic this morning.")));
        TextView title = activity.findViewById(R.id.articleTitle);
        assertEquals("New bridge opens over the river", title.getText().toString());
        assertEquals("After four years of building, the city has a new bridge.",
                ((TextView) activity.findViewById(R.id.articleSubtitle)).getText().toString());
    }

    /** Tapping a link of the body, as the page's WebView hands it to its client; returns the screen opened. */
    private static Intent tap(ArticleActivity activity, String link) {
        WebView webView = activity.findViewById(R.id.webVideoPlayer);
        // Every method of the proxied request returns the parsed link, so it acts as a request
        // whose getUrl is that link.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(link));
        // A true return means the client handled the link itself instead of letting the WebView
        // navigate; the screen it started is then the host's next started intent.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void bodyCardsOpenTheRelatedArticleThePaidVideosPurchaseAndTheYouTubePlayer() throws Exception {
        ArticleActivity activity = open(111);
        // The header, with the source feed card, fills the screen: the body row (21) lies below it.
        RecyclerView list = activity.findViewById(R.id.article_list);
        assertTrue(ScreenHost.runUntil(() -> {
            // Each poll scrolls to the body row so the list binds it and its WebView gets the
            // HTML; Math.max keeps position 0 while rowOfType still returns -1.
            list.scrollToPosition(Math.max(0, rowOfType(list, 21)));
            return body(activity).contains("href=\"youtube:aBcDeFgHiJk\"");
        }));
        // The one loaded body carries all three custom-scheme links that are tapped below.
        assertTrue(body(activity).contains("href=\"cnc-article:101\"") && body(activity).contains("href=\"cnc-video:602\""));

        Intent related = tap(activity, "cnc-article:101");
        assertEquals(ArticleActivity.class.getName(), related.getComponent().getClassName());
        // The related screen is another ArticleActivity whose "arts" list begins with article 101.
        assertEquals(101, ((Article) related.getParcelableArrayListExtra("arts").get(0)).getArticleId());
        assertEquals(PurchaseActivity.class.getName(), tap(activity, "cnc-video:602").getComponent().getClassName());
        Intent youtube = tap(activity, "youtube:aBcDeFgHiJk");
        assertEquals(YouTubeActivity.class.getName(), youtube.getComponent().getClassName());
        assertEquals("aBcDeFgHiJk", youtube.getStringExtra("vid"));
    }

    @Test
    public void anIframeNarrowerThanThePageKeepsItsProportions() {
        // replaceIframe is called by name through ReflectionHelpers, with explicit parameter types
        // for the markup and the Context.
        String iframe = ReflectionHelpers.callInstanceMethod(DataManager.getArticleStore(), "replaceIframe",
                ClassParameter.from(String.class, "<iframe src=\"https://maps.example/embed\" width=\"100\" height=\"50\"></iframe>"),
                ClassParameter.from(Context.class, host));
        // A 100 by 50 frame comes back with both sizes written as floats, 100.0 and 50.0, so the
        // 2:1 ratio is kept; the message argument prints the returned markup on failure.
        assertTrue(iframe, iframe.contains("width=\"100.0\" height=\"50.0\""));
    }

    @Test
    public void premiumArticleWithoutAccessShowsTheLockThatLeadsToPurchase() throws Exception {
        ArticleActivity activity = open(107);
        assertTrue(ScreenHost.runUntil(() -> body(activity).contains("The budget grew by five percent this year.")));
        // No page engine runs under Robolectric: the body reports itself loaded and drawn with a height.
        WebView webView = activity.findViewById(R.id.webVideoPlayer);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.magazine.example/");
        // mBottom is the View field behind getBottom and getHeight while mTop stays 0, so setting
        // it gives the WebView a height of 400 pixels without a layout pass.
        ReflectionHelpers.setField(webView, "mBottom", 400);
        // dispatchOnDraw fires the tree's OnDrawListeners, so any listener the screen registered
        // runs as it would after a real draw.
        ReflectionHelpers.callInstanceMethod(webView.getViewTreeObserver(), "dispatchOnDraw");

        // The lock row follows the body.
        RecyclerView list = activity.findViewById(R.id.article_list);
        // Row type 22 is polled for because it appears only after the steps above; scrolling to it
        // lets the list bind the lock row.
        assertTrue(ScreenHost.runUntil(() -> rowOfType(list, 22) >= 0));
        list.scrollToPosition(rowOfType(list, 22));

        assertTrue(ScreenHost.runUntil(() -> {
            View lock = activity.findViewById(R.id.btn_purchase);
            return lock != null && lock.isShown();
        }));
        // The later sentence of the article is absent from the HTML handed to the WebView while
        // the lock shows.
        assertFalse(body(activity).contains("Most of it goes to transport and schools."));

        activity.findViewById(R.id.btn_purchase).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), next.getComponent().getClassName());
    }
}
