/*
 * Starts MainActivity against the server and checks four things: its tabs match the five sections,
 * and drawer and footer actions start the expected screens. An article link given as the launch
 * intent must open the article screen. The offline download must run to its end, with or without
 * the screen attached. A first start with no onboarding state must open the intro, and cancelling
 * it must finish the main screen.
 */
package cz.dornetix.reflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.article.Article;
import app.data.DataManager;
import cz.dornetix.reflex.ui.article.ArticleActivity;
import cz.dornetix.reflex.ui.intro.IntroActivity;
import cz.dornetix.reflex.ui.settings.SettingsActivity;

/** The main screen's tabs come from the server's sections; drawer and footer open their screens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenHost.startServer();
    }

    /**
     * Empties the queue of started activities, runs the action, and returns the first activity it
     * started, or null if it started none. The empty loop drains the queue because each
     * getNextStartedActivity call removes one entry.
     */
    private static Intent startedBy(MainActivity activity, Runnable action) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the start itself opened
        }
        action.run();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tabsFollowTheVisibleSectionsAndDrawerItemsOpenTheirScreens() {
        // State 2 lets MainActivity skip the intro that the last test sees on a fresh start.
        data.AppSettings.setOnboardingState(2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // The tabs are built after the sections come from the server, so the main thread runs
        // until all five exist.
        assertTrue(ScreenHost.runUntil(() -> tabs.getTabCount() == 5));
        assertEquals("Home", String.valueOf(tabs.getTabAt(0).getText()));
        assertEquals("World", String.valueOf(tabs.getTabAt(2).getText()));

        NavigationView nav = activity.findViewById(R.id.navigationView);
        Intent settings = startedBy(activity, () -> nav.getMenu().performIdentifierAction(R.id.nav_settings, 0));
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        Intent terms = startedBy(activity, () -> activity.findViewById(R.id.termsButton).performClick());
        // The footer's terms button opens its page as an intent whose data is the URL.
        assertEquals("https://publisher.example/podminky-uzivani", terms.getDataString());
    }

    @Test
    public void anArticleLinkOpensTheArticle() {
        data.AppSettings.setOnboardingState(2);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.magazine.example/clanek/101-new-bridge"));
        // The link is the launch intent, as when the user opens it from elsewhere.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        Intent article = shadowOf(activity).getNextStartedActivity();
        // The start may open other screens first, so entries are skipped until the article
        // screen's intent.
        while (!ArticleActivity.class.getName().equals(article.getComponent().getClassName())) {
            article = shadowOf(activity).getNextStartedActivity();
        }
        ArrayList<Article> articles = article.getParcelableArrayListExtra("arts");
        // The id is the number at the start of the link's last path segment: 101 from
        // 101-new-bridge.
        assertEquals("101", articles.get(0).getIdText());
    }

    /** The main screen once its tabs show, with the offline download started from it. */
    private static MainActivity startOffline() {
        data.AppSettings.setOnboardingState(2);
        data.AppSettings.setOfflineNoticeShown(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertTrue(ScreenHost.runUntil(() -> tabs.getTabCount() == 5));

        // Starts the download directly, with the notice already marked shown, so the notifier must
        // report it running at once.
        activity.onGoOfflineClicked();
        assertTrue(DataManager.getNotifier().isRunning());
        return activity;
    }

    @Test
    public void goingOfflineDownloadsTheArticles() {
        MainActivity activity = startOffline();
        // The download's executor is read by reflection before the download ends, so its shutdown
        // can be checked afterwards.
        ThreadPoolExecutor pool = ReflectionHelpers.getField(ReflectionHelpers.getField(DataManager.getNotifier(), "syncTask"), "executor");
        assertTrue(ScreenHost.runUntil(() -> !DataManager.getNotifier().isRunning()));
        assertEquals(activity.getString(R.string.status_finished), ShadowToast.getTextOfLatestToast());
        // the layout's first article now carries what its own summary says (its discussion id)
        Article first = (Article) DataManager.getInstance().getLayoutCache().getArticles().get(0);
        assertEquals(9001, first.getDiscussionId());
        // the download's threads end with it
        assertTrue(ScreenHost.runUntil(pool::isTerminated));
    }

    @Test
    public void offlineDownloadFinishesWhenTheScreenIsGone() {
        startOffline();
        // the screen is collected while the categories load
        DataManager.getNotifier().setActivity(null);
        assertTrue(ScreenHost.runUntil(() -> !DataManager.getNotifier().isRunning()));
    }

    @Test
    public void firstStartShowsTheIntroAndCancellingItClosesTheApp() {
        // No onboarding state is set here, so a fresh test's settings lead MainActivity to start
        // the intro for a result.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ScreenHost.runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        Intent intro = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        // A cancelled result from the intro must finish the main screen.
        shadowOf(activity).receiveResult(intro, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
