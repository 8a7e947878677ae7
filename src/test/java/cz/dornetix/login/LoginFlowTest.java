/*
 * Runs login flows through the app's screens against the test server: sign-in from the drawer and
 * from the intro's last page, a forged code, sign-out, and token refresh on a later start against
 * a working, failing or foreign sign-in server. It also covers a login screen for another device,
 * login with no sign-in server and a UserInfo parcel round trip. A listener collects reported
 * statuses in order, and tearDown signs out and destroys registered screens. ScreenHost.follow
 * runs an action and follows the sign-in redirect, passing its location through a function that
 * can rewrite it.
 */
package cz.dornetix.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import app.cnc.HttpClientProvider;
import contentserver.ContentServer;

import cz.dornetix.reflex.MainActivity;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ScreenHost;
import cz.dornetix.reflex.ui.intro.IntroActivity;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Login, logout, session restore and the intro's sign-in from the app's
 * screens, as a user would: the login screen, discovery, the browser and the code exchange against
 * the content server's sign-in stand-in. CNCLogin is a process singleton, so this class runs in a
 * sandbox of its own (instrumentedPackages differs from the other tests) and signs out after each
 * test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "cz.dornetix.login")
public class LoginFlowTest {

    /**
     * Holds statuses in the order the listener receives them; tests read its last entry or search
     * it.
     */
    private final List<LoginManager.UserStatus> reported = new ArrayList<>();
    private final LoginManager.StatusListener listener = (user, status) -> reported.add(status);
    /**
     * Controllers registered through screens(), destroyed in tearDown unless already destroyed.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenHost.startServer();
    }

    @Before
    public void setUp() {
        ScreenHost.prepareDevice();
        // Attached in each setUp, since each test instance has its own listener and list.
        LoginManager.attach(listener);
    }

    @After
    public void tearDown() throws Exception {
        // Signing out through a new main screen's drawer keeps the next test from starting signed
        // in.
        if (LoginManager.isLoggedIn()) {
            signOut(startMain().get());
        }
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    @Test
    public void signingInFromTheDrawerShowsTheUser() throws Exception {
        MainActivity main = startMain().get();
        // The identity function leaves the redirect location as the server gave it, so the real
        // code is exchanged.
        ScreenHost.follow(main, () -> drawer(main, R.id.nav_sign_in), location -> location);

        assertEquals("Anna Bell", ((TextView) header(main).findViewById(R.id.textName)).getText().toString());
        assertTrue(reported.contains(LoginManager.UserStatus.Login));
        assertNotNull(CNCLogin.getInstance().getAccessToken());
    }

    @Test
    public void aForgedCodeEndsWithTheNotCompletedMessage() throws Exception {
        MainActivity main = startMain().get();
        // Replaces the code parameter's value with forged before the redirect is followed, so the
        // exchange is refused.
        ScreenHost.follow(main, () -> drawer(main, R.id.nav_sign_in), location -> location.replaceFirst("code=[^&]+", "code=forged"));

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.login_failed), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        ScreenHost.follow(main, () -> alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick(), location -> location);
        assertFalse(LoginManager.isLoggedIn());
        assertFalse(reported.contains(LoginManager.UserStatus.Login));
    }

    @Test
    public void signingOutFromTheDrawerClearsTheUser() throws Exception {
        MainActivity main = startMain().get();
        // TestSignIn signs in; only the sign-out goes through the drawer here.
        TestSignIn.signIn(main);

        signOut(main);

        assertFalse(LoginManager.isLoggedIn());
        assertFalse(CNCLogin.isLoggedIn());
        assertNull(CNCLogin.getInstance().getAccessToken());
        // The last status must be Logout, not merely one of the reported statuses.
        assertEquals(LoginManager.UserStatus.Logout, reported.get(reported.size() - 1));
        assertEquals(View.GONE, header(main).findViewById(R.id.containerUser).getVisibility());
    }

    @Test
    public void aStaleTokenIsRefreshedOnTheNextStart() throws Exception {
        // The token from before expiry, compared after the refresh.
        String token = signInAndLetTheTokenExpire();

        startMain();
        // The refreshed session is checked only after UserInfo has been reported.
        assertTrue(ScreenHost.runUntil(() -> reported.contains(LoginManager.UserStatus.UserInfo)));
        assertNotEquals(token, CNCLogin.getInstance().getAccessToken());
        assertTrue(CNCLogin.getInstance().getAuthManager().isAuthorized());
        assertEquals("Anna Bell", LoginManager.getUserDisplayName());
    }

    @Test
    public void anErrorPageOnRefreshKeepsTheUserSignedIn() throws Exception {
        signInAndLetTheTokenExpire();
        // A local server that answers every path with 503 and an 11-byte body, the length of
        // Unavailable.
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        down.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, 11);
            exchange.getResponseBody().write("Unavailable".getBytes());
            exchange.close();
        });
        down.start();
        // startAgainst waits until the session check reports Validated or Logout; the server is
        // stopped only after that.
        startAgainst("http://127.0.0.1:" + down.getAddress().getPort());
        down.stop(0);

        // An error page is not treated as a refused refresh: the user is still signed in and no
        // Logout was reported.
        assertTrue(LoginManager.isLoggedIn());
        assertFalse(reported.contains(LoginManager.UserStatus.Logout));
    }

    @Test
    public void aRejectedRefreshSignsTheUserOut() throws Exception {
        signInAndLetTheTokenExpire();
        // A sign-in server that never issued the refresh token.
        ContentServer other = ContentServer.start(0);
        startAgainst(other.url());
        other.stop();

        // A refresh token unknown to this server is refused, and that signs the user out.
        assertEquals(LoginManager.UserStatus.Logout, reported.get(reported.size() - 1));
        assertFalse(CNCLogin.isLoggedIn());
    }

    @Test
    public void aLoginScreenForAnotherDeviceOpensNoSignInPage() {
        // The cid extra differs from the device id that AppUtils.getAndroidId supplies in the test
        // below.
        LoginActivity login = screens(Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("cid", "other"))).setup().get();
        ScreenHost.runUntilTasksEnd();

        // No activity was started for a result, so no sign-in page opened.
        assertNull(shadowOf(login).getNextStartedActivityForResult());
    }

    @Test
    public void aLoginWithoutTheSignInServerEndsWithTheLoginError() {
        // Lets earlier tasks finish before the stored config is cleared.
        ScreenHost.runUntilTasksEnd();
        // Clearing AuthConfig makes the login look up its configuration again, against the
        // unreachable server set next.
        RuntimeEnvironment.getApplication().getSharedPreferences("AuthConfig", 0).edit().clear().commit();
        String server = System.getProperty(HttpClientProvider.CONTENT_SERVER);
        // Loopback port 1, where no server is expected to listen.
        System.setProperty(HttpClientProvider.CONTENT_SERVER, "http://127.0.0.1:1");
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("cid", AppUtils.getAndroidId(RuntimeEnvironment.getApplication()))).create().get();
            // Starts the login directly; with the server unreachable it must end in an AlertDialog
            // showing login_error.
            new AuthManager(login).startLogin(login, 101);
            assertTrue(ScreenHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
            assertEquals(login.getString(R.string.login_error), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        } finally {
            // Restores the saved content-server property.
            System.setProperty(HttpClientProvider.CONTENT_SERVER, server);
        }
    }

    @Test
    public void aUserPassedThroughAParcelKeepsTheFullName() throws Exception {
        Parcel parcel = Parcel.obtain();
        UserInfo.fromJson(new JSONObject("{\"sub\":\"u-1\",\"email\":\"anna@example.org\",\"given_name\":\"Anna\",\"family_name\":\"Bell\"}")).writeToParcel(parcel, 0);
        // Rewinds to the start before reading the parcel back.
        parcel.setDataPosition(0);

        // The full name is rebuilt from given_name and family_name after the parcel round trip.
        assertEquals("Anna Bell", UserInfo.CREATOR.createFromParcel(parcel).getFullName());
    }

    @Test
    public void theIntrosLastPageIsFinishedBySigningIn() throws Exception {
        // Onboarding state is not set here, so MainActivity starts the intro for a result.
        MainActivity main = screens(Robolectric.buildActivity(MainActivity.class)).setup().get();
        assertTrue(ScreenHost.runUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        // The intent that MainActivity started is reused to build the intro.
        Intent start = shadowOf(main).getNextStartedActivityForResult().intent;
        IntroActivity intro = screens(Robolectric.buildActivity(IntroActivity.class, start)).setup().get();
        // The notification permission is granted before paging through the intro.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ViewPager pager = intro.findViewById(R.id.viewPager);
        View next = intro.findViewById(R.id.nextButton);
        // Clicks next until the pager shows its last page.
        while (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
            next.performClick();
        }

        // On the last page, next starts the sign-in, which is followed with the unchanged
        // location.
        ScreenHost.follow(intro, next::performClick, location -> location);
        assertTrue(intro.isFinishing());
        // Once signed in, the intro ends with RESULT_OK for MainActivity.
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertTrue(LoginManager.isLoggedIn());
    }

    /** Signs in on the main screen and closes it; an hour later the access token has expired. */
    private String signInAndLetTheTokenExpire() throws Exception {
        ActivityController<MainActivity> first = startMain();
        TestSignIn.signIn(first.get());
        first.pause().stop().destroy();
        AuthStateStore store = AuthStateStore.getInstance(RuntimeEnvironment.getApplication());
        // Flags the stored auth state for a token refresh and saves it, so the next start has to
        // refresh.
        store.getState().setNeedsTokenRefresh(true);
        store.saveState(store.getState());
        // Later assertions then see only the next start's statuses.
        reported.clear();
        return CNCLogin.getInstance().getAccessToken();
    }

    /** Starts a screen with the sign-in server at {@code server}, until the session check ends. */
    private void startAgainst(String server) {
        // Saves the property so it can be restored in finally, even when the wait fails.
        String contentServer = System.getProperty(HttpClientProvider.CONTENT_SERVER);
        System.setProperty(HttpClientProvider.CONTENT_SERVER, server);
        try {
            screens(Robolectric.buildActivity(Activity.class)).setup();
            // Validated or Logout ends the session check; each test then checks which one was
            // reported.
            assertTrue(ScreenHost.runUntil(() -> reported.contains(LoginManager.UserStatus.Validated) || reported.contains(LoginManager.UserStatus.Logout)));
        } finally {
            System.setProperty(HttpClientProvider.CONTENT_SERVER, contentServer);
        }
    }

    /**
     * Registers a controller for tearDown and returns it for chaining.
     */
    private <T extends Activity> ActivityController<T> screens(ActivityController<T> screen) {
        screens.add(screen);
        return screen;
    }

    /** The main screen after the intro was finished, once its sections are in. */
    private ActivityController<MainActivity> startMain() {
        // State 2 skips the intro, so the main screen opens directly.
        data.AppSettings.setOnboardingState(2);
        ActivityController<MainActivity> main = screens(Robolectric.buildActivity(MainActivity.class)).setup();
        TabLayout tabs = main.get().findViewById(R.id.tabLayout);
        // Five tabs mean the sections are in.
        assertTrue(ScreenHost.runUntil(() -> tabs.getTabCount() == 5));
        return main;
    }

    /**
     * Runs a drawer menu item's action as if it were tapped.
     */
    private static void drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(item, 0);
    }

    private static View header(MainActivity main) {
        // The drawer's first header view, which holds the user's name and the user container.
        return ((NavigationView) main.findViewById(R.id.navigationView)).getHeaderView(0);
    }

    private static void signOut(MainActivity main) throws Exception {
        ScreenHost.follow(main, () -> drawer(main, R.id.nav_sign_out), location -> location);
    }
}
