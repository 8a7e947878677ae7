package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.cnc.HttpClientProvider;

import contentserver.ContentServer;

import io.onthe.media.sdk.ErrorCode;
import io.onthe.media.sdk.IoSdk;
import io.onthe.media.sdk.IoSdkStandartEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** Screens, events and reading reach the io.onthe tracker, which the content server records (J41). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsTest {

    @Test
    public void startHomeAndCategoryReachTheTracker() throws Exception {
        ContentServer server = ContentServer.start(0);
        System.setProperty(HttpClientProvider.CONTENT_SERVER, server.url());
        try {
            // as App.onCreate and MainActivity log them
            Analytics.init(RuntimeEnvironment.getApplication());
            Analytics.setUserId("42");
            Activity activity = Robolectric.buildActivity(Activity.class).get();
            Analytics.logScreen("HomePage", activity);
            Analytics.logScreen("HomePage: Sport", activity);
            Bundle bundle = new Bundle();
            bundle.putBoolean("offline", true);
            Analytics.logEvent("go_offline", bundle);

            List<String> events = server.trackerEvents();
            for (int i = 0; i < 50 && events.size() < 3; i++) {
                Thread.sleep(100);
                events = server.trackerEvents();
            }
            assertEquals(3, events.size());
            assertTrue(events.stream().anyMatch(e -> e.startsWith("magazine:view[") && e.contains("title:HomePage,")));
            assertTrue(events.stream().anyMatch(e -> e.contains("title:HomePage: Sport,") && e.contains("domain:www.magazine.example,")));
            assertTrue(events.stream().anyMatch(e -> e.startsWith("magazine:go_offline[") && e.contains("offline:true,") && e.contains("user_id:42,")));
        } finally {
            System.clearProperty(HttpClientProvider.CONTENT_SERVER);
            server.stop();
        }
    }

    @Test
    public void pageWithEmptyTitleIsRefused() {
        Analytics.init(RuntimeEnvironment.getApplication());

        ErrorCode code = IoSdk.sendEvent(IoSdkStandartEvents.VIEW_EVENT, "https://www.magazine.example/clanek/7", "", null);

        assertEquals(ErrorCode.PAGE_TITLE_ERROR, code);
    }
}
