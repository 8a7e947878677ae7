/*
 * Checks the app's start under Robolectric: App hands out the same Application instance the
 * framework created, the data layer is ready, and the remote config arrives from the server. It
 * also checks that the start command rejects -Dprefs entries outside app_settings and writes none
 * of them.
 */
package cz.dornetix.reflex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.DataManager;
import app.download.AccessUtils;
import app.download.AppConfig;

/** Android creates App from the manifest; its start sets up the services against the server. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenHost.startServer();
    }

    @Test
    public void appStartInitialisesTheServicesAndFetchesTheRemoteConfig() {
        assertSame(RuntimeEnvironment.getApplication(), App.getInstance());
        assertTrue(DataManager.isInitialized());
        // The config is fetched in the background, so the main thread is run for up to 15 s until
        // its JSON holds the key.
        assertTrue(ScreenHost.runUntil(() -> AppConfig.getConfigJson().contains("intro_skip")));
    }

    /** The start command writes the app's settings alone: the entitlement cache is refused. */
    @Test
    public void startCommandRefusesToWriteTheAccessCache() {
        Context app = RuntimeEnvironment.getApplication();
        System.setProperty("prefs", "access.state={\"subscription\":true}");
        try {
            // The entry names the access file, not app_settings, so start throws before any
            // preference is written.
            assertThrows(IllegalArgumentException.class, () -> new StartScreen().start());
        } finally {
            System.clearProperty("prefs");
        }
        assertFalse(app.getSharedPreferences("access", Context.MODE_PRIVATE).contains("state"));
        assertFalse(AccessUtils.hasAccess(app));
    }
}
