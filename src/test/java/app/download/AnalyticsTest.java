/*
 * Runs MainActivity against the test server and reads the tracker events the server collected for
 * the start and for a category tab. A second test calls IoSdk.sendEvent directly with an empty
 * title.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import contentserver.ContentServer;

import cz.dornetix.reflex.MainActivity;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ScreenHost;

import io.onthe.media.sdk.ErrorCode;
import io.onthe.media.sdk.IoSdk;
import io.onthe.media.sdk.IoSdkStandartEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screens that the app's start and its home and category tabs log reach the io.onthe tracker. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void homeAndCategoryScreensReachTheTracker() throws Exception {
        ContentServer server = ScreenHost.startServer();
        data.AppSettings.setOnboardingState(2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // Five tabs mean the sections have loaded; only then can tab 2 be selected.
        assertTrue(ScreenHost.runUntil(() -> tabs.getTabCount() == 5));
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);

        // Waits for an event titled HomePage: World, which is logged after tab 2 is selected.
        assertTrue(ScreenHost.runUntil(() -> server.trackerEvents().stream().anyMatch(e -> e.contains("title:HomePage: World,"))));
        // The start's own view event, titled HomePage, came earlier, so no wait is needed here.
        assertTrue(server.trackerEvents().stream().anyMatch(e -> e.startsWith("magazine:view[") && e.contains("title:HomePage,")));
    }

    @Test
    public void pageWithEmptyTitleIsRefused() {
        ErrorCode code = IoSdk.sendEvent(IoSdkStandartEvents.VIEW_EVENT, "https://www.magazine.example/clanek/7", "", null);

        assertEquals(ErrorCode.PAGE_TITLE_ERROR, code);
    }
}
