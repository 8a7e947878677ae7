package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.cnc.HttpClientProvider;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Entitlement and remote config come from the content server; without an answer
 * nothing is granted and the defaults hold.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessUtilsTest {

    @Test
    public void withoutAServerAnswerNothingIsGranted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a loopback port on which nothing listens any more
        ContentServer server = ContentServer.start(0);
        String closed = server.url();
        server.stop();
        System.setProperty(HttpClientProvider.CONTENT_SERVER, closed);
        try {
            AccessUtils.refresh(context);
            AppConfig.fetchNow();
        } finally {
            System.clearProperty(HttpClientProvider.CONTENT_SERVER);
        }
        assertFalse(AccessUtils.hasAccess(context));
        assertFalse(AccessUtils.hasSubscription(context));
        assertTrue(AccessUtils.showAds(context));
        assertEquals(0, AccessUtils.getSubscriptionState());
        assertTrue(AppConfig.isOfflineAllowed());
        assertEquals(0, AppConfig.getAdInterval());
    }
}
