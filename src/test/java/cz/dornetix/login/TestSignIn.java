package cz.dornetix.login;

import android.app.Activity;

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
        ScreenHost.runUntilTasksEnd();
    }

    /** Signs out again, so that later tests begin signed out. */
    public static void signOut(Activity host) throws Exception {
        ScreenHost.follow(host, () -> LoginManager.startLogout(host), location -> location);
        ScreenHost.runUntilTasksEnd();
    }
}
