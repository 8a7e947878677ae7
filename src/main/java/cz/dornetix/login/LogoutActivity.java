/*
 * Ends the user's session on behalf of CNCLogin from a transparent activity with no transition
 * animations, and reports the outcome through handleLogoutResult in finish. On the first resume it
 * either clears local auth state at once, when AuthManager.promptLogin is set, or starts the
 * end-session flow with request code 102. The resume after that return passes the result to
 * handleEndSessionResponse. Every result finishes immediately without an alert, and launched and
 * wasPaused are saved across recreation so the flow is not started twice.
 */
package cz.dornetix.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import cz.dornetix.reflex.R;

public class LogoutActivity extends AppCompatActivity {

    private boolean launched = false;
    private boolean wasPaused = false;
    private final Bundle resultBundle = new Bundle();
    private final AuthManager authProvider;
    private Intent resultIntent = null;

    public LogoutActivity() {

        authProvider = CNCLogin.getInstance().getAuthManager();
    }

    private void processLogoutIntent() {

        if (resultIntent == null) {

            finishWithResult(false, "Logout cancelled", null);
        }
        else {

            authProvider.handleEndSessionResponse(resultIntent, this::onLogoutResult);
        }
    }

    private void onNoNetworkClosed(View view) {

        finish();
    }

    private void onLogoutResult(boolean success, String accessToken) {

        // The callback's token argument is not used here.
        if (success) {

            finishWithResult(true, null, null);
        }
        else {

            finishWithResult(false, "Logout failed", null);
        }
    }

    private void storeResult(boolean success, String message, UserInfo userInfo) {

        resultBundle.putString("pld", getIntent().getStringExtra("pld"));
        resultBundle.putBoolean("rsl", success);
        resultBundle.putString("msg", message);
        resultBundle.putString("cnd", userInfo == null ? null : userInfo.serialize());
    }

    private void finishWithResult(boolean success, String message, UserInfo userInfo) {

        storeResult(success, message, userInfo);
        finish();
    }

    private void beginLogout() {

        if (!AppUtils.isNetworkAvailable(this)) {

            launched = true;
            AppUtils.showAlert(
                    getString(R.string.logout_no_network_title),
                    getString(R.string.logout_no_network_message),
                    this::onNoNetworkClosed,
                    this
            );
        }
    }

    @Override
    public void finish() {

        CNCLogin.getInstance().handleLogoutResult(resultBundle);
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        super.onActivityResult(
                requestCode,
                resultCode,
                data
        );

        // 102 matches the request code given to startEndSession. Any other outcome leaves
        // resultIntent null, which is reported as Logout cancelled.
        if (requestCode == 102) {

            if (resultCode == Activity.RESULT_OK && data != null) {

                resultIntent = data;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Window window = getWindow();
        window.getDecorView();

        super.onCreate(savedInstanceState);

        String deviceId = getIntent().getStringExtra("cid");
        // finish() inside onCreate skips onResume, so no logout starts and launched needs no
        // update here.
        if (!AppUtils.getAndroidId(this).equals(deviceId)) {

            finishWithResult(false, "Invalid request id", null);
            return;
        }

        // A preloaded cancel result, reported if the no-network alert closes or the activity
        // finishes early.
        storeResult(false, "Cancelled", null);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        if (savedInstanceState == null) {

            beginLogout();
            overridePendingTransition(0, 0);
        }
        else {

            launched = savedInstanceState.getBoolean("lgn_in");
            wasPaused = savedInstanceState.getBoolean("lgn_st");
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        launched = false;
        wasPaused = false;
        beginLogout();
    }

    @Override
    protected void onPause() {

        super.onPause();
        if (launched) {

            wasPaused = true;
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        if (launched) {

            // Any pause after launch is enough here, with no separate check that a result arrived.
            // A missing result intent is reported as Logout cancelled.
            if (wasPaused) {

                processLogoutIntent();
            }
        }
        else {

            launched = true;
            // With promptLogin set, only local state is cleared, and success is reported without
            // the end-session round trip.
            if (AuthManager.promptLogin) {

                authProvider.clearState();
                finishWithResult(true, null, null);
            }
            else {

                authProvider.startEndSession(this, 102);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putBoolean("lgn_in", launched);
        outState.putBoolean("lgn_st", wasPaused);
    }
}
