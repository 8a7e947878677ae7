package cz.dornetix.reflex.ui.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import app.article.Article;

import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ScreenHost;
import cz.dornetix.reflex.ui.purchase.PurchaseActivity;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** J5: the article reader opened as the other screens open it, with the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest {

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
        ShadowWebView.LoadDataWithBaseURL data = webView == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL();
        return data == null ? "" : data.data;
    }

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

        assertTrue(ScreenHost.runUntil(() -> body(activity).contains("The new bridge opened to traffic this morning.")));
        TextView title = activity.findViewById(R.id.articleTitle);
        assertEquals("New bridge opens over the river", title.getText().toString());
        assertEquals("After four years of building, the city has a new bridge.",
                ((TextView) activity.findViewById(R.id.articleSubtitle)).getText().toString());
    }

    @Test
    public void premiumArticleWithoutAccessShowsTheLockThatLeadsToPurchase() throws Exception {
        ArticleActivity activity = open(107);
        assertTrue(ScreenHost.runUntil(() -> body(activity).contains("The budget grew by five percent this year.")));
        // No page engine runs under Robolectric: the body reports itself loaded and drawn with a height.
        WebView webView = activity.findViewById(R.id.webVideoPlayer);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.magazine.example/");
        ReflectionHelpers.setField(webView, "mBottom", 400);
        ReflectionHelpers.callInstanceMethod(webView.getViewTreeObserver(), "dispatchOnDraw");

        // The lock row follows the body.
        RecyclerView list = activity.findViewById(R.id.article_list);
        assertTrue(ScreenHost.runUntil(() -> rowOfType(list, 22) >= 0));
        list.scrollToPosition(rowOfType(list, 22));

        assertTrue(ScreenHost.runUntil(() -> {
            View lock = activity.findViewById(R.id.btn_purchase);
            return lock != null && lock.isShown();
        }));
        assertFalse(body(activity).contains("Most of it goes to transport and schools."));

        activity.findViewById(R.id.btn_purchase).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), next.getComponent().getClassName());
    }
}
