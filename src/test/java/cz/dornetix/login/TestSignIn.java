package cz.dornetix.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cz.dornetix.reflex.ScreenHost;

/**
 * For tests of other areas: signs in as a user would, through the login screen, the browser and the
 * sign-in stand-in of the content server (the tests' host setting must point at one).
 */
public final class TestSignIn {

    private TestSignIn() {
    }

    public static void signIn(Activity host) throws Exception {
        ScreenHost.prepareDevice();
        ScreenHost.follow(host, () -> LoginManager.startLogin(host), location -> location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs out again, so that later tests begin signed out. */
    public static void signOut(Activity host) throws Exception {
        ScreenHost.follow(host, () -> LoginManager.startLogout(host), location -> location);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
