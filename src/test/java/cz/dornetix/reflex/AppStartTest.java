package cz.dornetix.reflex;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.DataManager;
import app.download.AppConfig;

/** J1: Android creates App from the manifest; its start sets up the services against the server. */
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
        assertTrue(ScreenHost.runUntil(() -> AppConfig.getConfigJson().contains("intro_skip")));
    }
}
