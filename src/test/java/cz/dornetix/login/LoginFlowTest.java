package cz.dornetix.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ScreenHost;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Login (J7), logout (J8) and session restore (J9) through LoginManager and CNCLogin. The sign-in
 * server is not rebuilt: issuer discovery fails and the code falls back to its cached
 * configuration, and there is no browser, so a login ends on the no-browser path.
 * CNCLogin is a process singleton bound to the first application that configures it, so this class
 * runs in a sandbox of its own (instrumentedPackages differs from the other tests).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "cz.dornetix.login")
public class LoginFlowTest {

    private static final AuthorizationServiceConfiguration CONFIG = new AuthorizationServiceConfiguration(
            Uri.parse("https://login.publisher.example/connect/authorize"),
            Uri.parse("https://login.publisher.example/connect/token"));

    private final List<LoginManager.UserStatus> reported = new ArrayList<>();
    private final LoginManager.StatusListener listener = (user, status) -> reported.add(status);
    private Application app;
    private ActivityController<Activity> host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        app.getSharedPreferences("AuthConfig", 0).edit().putString("config", CONFIG.toJsonString()).commit();
        LoginManager.configure(app, false);
        LoginManager.attach(listener);
        host = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        if (LoginManager.isLoggedIn()) {
            signOut();
        }
        host.pause().stop().destroy();
    }

    @Test
    public void loginWithoutBrowserEndsWithTheNoBrowserError() {
        LoginManager.startLogin(host.get());
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("device-1", intent.getStringExtra("cid"));
        assertNotNull(intent.getStringExtra("pld"));
        assertTrue(intent.getBooleanExtra("lgn_sl", false));

        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        assertTrue(ScreenHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = alert.findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.login_error_no_browser), message.getText().toString());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.get().isFinishing());
        assertFalse(LoginManager.isLoggedIn());
        assertFalse(reported.contains(LoginManager.UserStatus.Login));
    }

    @Test
    public void logoutClearsTheSessionAndReportsLogout() throws Exception {
        signIn();
        assertTrue(LoginManager.isLoggedIn());
        assertEquals("a1", CNCLogin.getInstance().getAccessToken());

        signOut();

        assertFalse(LoginManager.isLoggedIn());
        assertNull(LoginManager.getUser());
        assertNull(CNCLogin.getInstance().getAccessToken());
        assertEquals(LoginManager.UserStatus.Logout, reported.get(reported.size() - 1));
    }

    @Test
    public void aNewProcessRestoresTheStoredUser() throws Exception {
        // Two processes over this app's storage (the shared instance may come from an earlier
        // test's application, so both are made here).
        Constructor<CNCLogin> process = CNCLogin.class.getDeclaredConstructor();
        process.setAccessible(true);
        CNCLogin first = process.newInstance();
        Method launch = CNCLogin.class.getDeclaredMethod("launchLoginActivity", Activity.class, boolean.class, boolean.class);
        launch.setAccessible(true);
        launch.invoke(first, host.get(), true, false);
        first.handleLoginResult(TestSignIn.loginResult(shadowOf(host.get()).getNextStartedActivity()));

        CNCLogin restarted = process.newInstance();
        assertTrue(ScreenHost.runUntil(() -> restarted.getUserInfo() != null));

        assertEquals("u-1", restarted.getUserInfo().getSubject());
        assertEquals("anna@example.org", restarted.getUserInfo().getEmail());
    }

    /** What a completed login hands to CNCLogin: tokens in the AuthState and the result bundle. */
    private void signIn() throws Exception {
        TokenRequest request = new TokenRequest.Builder(CONFIG, "magazine")
                .setGrantType("refresh_token").setRefreshToken("r1").build();
        AuthState state = new AuthState(CONFIG);
        state.update(new TokenResponse.Builder(request).setAccessToken("a1").setRefreshToken("r1")
                .setAccessTokenExpirationTime(System.currentTimeMillis() + 3_600_000L).build(), null);
        AuthStateStore.getInstance(app).saveState(state);

        TestSignIn.signIn(host.get());
        assertEquals(LoginManager.UserStatus.Login, reported.get(reported.size() - 1));
    }

    private void signOut() {
        LoginManager.startLogout(host.get());
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(LogoutActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(LogoutActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
