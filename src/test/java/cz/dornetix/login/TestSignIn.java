package cz.dornetix.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONObject;

/** For tests of other areas: completes a login the way LoginActivity hands its result to CNCLogin. */
public final class TestSignIn {

    private TestSignIn() {
    }

    public static void signIn(Activity host) throws Exception {
        LoginManager.startLogin(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        CNCLogin.getInstance().handleLoginResult(loginResult(intent));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bundle LoginActivity hands back after a successful login started with this intent. */
    static Bundle loginResult(Intent loginIntent) throws Exception {
        Bundle result = new Bundle();
        result.putString("pld", loginIntent.getStringExtra("pld"));
        result.putBoolean("rsl", true);
        result.putString("cnd", UserInfo.fromJson(new JSONObject(
                "{\"sub\":\"u-1\",\"email\":\"anna@example.org\",\"given_name\":\"Anna\",\"family_name\":\"Bell\"}")).serialize());
        return result;
    }
}
