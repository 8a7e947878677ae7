/*
 * Runs one login round trip on behalf of CNCLogin, with no visible window of its own. On the first
 * resume it hands off to AuthManager.startLogin with request code 101. onActivityResult keeps the
 * returned intent, and the following resume passes it to handleAuthResponse. A usable access token
 * then starts a background fetch of user info on a single-thread executor, behind an optional
 * progress dialog held for at least two seconds, and the parsed result returns to the main thread.
 * The launched and wasPaused flags are saved across recreation so the auth flow is not started
 * twice.
 */
package cz.dornetix.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import cz.dornetix.reflex.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * A transparent activity that runs the login flow. Every exit goes through finish(), which hands
 * resultBundle to CNCLogin.
 */
public class LoginActivity extends AppCompatActivity {

    private Dialog loadingDialog;
    /**
     * Created for each fetch in startLoginRequest and torn down in onStop, which also cancels the
     * task.
     */
    private ExecutorService executor = null;
    private Future pendingTask = null;
    /**
     * Set once the auth flow starts or the login is aborted with an alert, so onResume does not
     * start it again.
     */
    private boolean launched = false;
    /**
     * Set only by a pause after launch. Together with resultReceived, it marks the return from the
     * auth screen.
     */
    private boolean wasPaused = false;
    private boolean showLoading = true;
    private final Bundle resultBundle = new Bundle();
    private final AuthManager authProvider;
    /**
     * Stays null when the auth result was not RESULT_OK or carried no data. processLoginIntent
     * treats that as a cancel.
     */
    private Intent resultIntent = null;
    private boolean resultReceived = false;

    public LoginActivity() {

        authProvider = CNCLogin.getInstance().getAuthManager();
    }

    private void processLoginIntent() {

        // Finishes without an alert, unlike the failure path of finishWithResult.
        if (resultIntent == null) {

            storeResult(false, "Login cancelled", null);
            finish();
        }
        else {

            authProvider.handleAuthResponse(resultIntent, this::onLoginResult);
        }
    }

    private void onNoNetworkClosed(View view) {

        finish();
    }

    private void onLoginFinished(UserInfo userInfo, String jsonResponse, String error) {

        // Runs on the main thread, posted by fetchLoginResult.
        if (loadingDialog != null) {

            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // No user info and no error means parsing failed or produced no user, so the generic
        // login_error message is shown.
        if (userInfo == null) {

            if (error != null) {

                finishWithResult(false, error, null);
            }
            else {

                finishWithResult(false, getString(R.string.login_error), null);
            }
        }
        else {

            finishWithResult(true, null, userInfo);
        }
    }

    private void startLoginRequest(String accessToken) {

        // Taken before the dialog is shown, so the two-second minimum counts from here.
        final long startTime = System.currentTimeMillis();
        if (showLoading) {

            // Not cancelable, so the user cannot dismiss it while the request runs.
            ProgressDialog loadingDialog = new ProgressDialog(this, R.style.LoginDialog);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage(getString(R.string.login_loading));
            loadingDialog.show();
            this.loadingDialog = loadingDialog;
        }
        executor = Executors.newSingleThreadExecutor();
        pendingTask = executor.submit(() -> fetchLoginResult(accessToken, startTime));
    }

    /**
     * Runs on the executor thread, not the main thread.
     */
    private void fetchLoginResult(String accessToken, long startTime) {

        String jsonResponse = ApiClient.fetchUserInfo(accessToken);

        String error = null;
        UserInfo userInfo = null;
        // Any exception while parsing leaves both userInfo and error null.
        try {
            if (jsonResponse != null) {
                JSONObject json = new JSONObject(jsonResponse);
                userInfo = UserInfo.fromJson(json);
            }
            else {

                error = getString(R.string.login_invalid_response);
            }
        }
        catch (Exception ex) {}

        // Keep the progress dialog visible for at least two seconds
        long endTime = System.currentTimeMillis();
        // For example, a 500 ms fetch gives a 1500 ms sleep. A fetch of two seconds or more gives
        // no sleep, and there is none when the dialog is off.
        long delay = (2_000 - (endTime - startTime));
        if (delay > 0 && showLoading) {

            try {
                Thread.sleep(delay);
            }
            catch (Exception ex) {}
        }
        UserInfo finalUserInfo = userInfo;
        String finalError = error;
        runOnUiThread(() -> onLoginFinished(finalUserInfo, jsonResponse, finalError));
    }

    private void onLoginResult(boolean success, String accessToken) {

        if (success && accessToken != null && !accessToken.isEmpty()) {

            // A token that arrives after the activity has started finishing is ignored.
            if (!isFinishing() && !isDestroyed()) {

                startLoginRequest(accessToken);
            }
        }
        else {

            finishWithResult(false, getString(R.string.login_failed), null);
        }
    }

    private void storeResult(boolean success, String message, UserInfo userInfo) {

        // Overwrites all four keys on each call, so the last call wins. pld echoes the pld extra
        // of the starting intent, and cnd carries the serialized user or null.
        resultBundle.putString("pld", getIntent().getStringExtra("pld"));
        resultBundle.putBoolean("rsl", success);
        resultBundle.putString("msg", message);
        resultBundle.putString("cnd", userInfo == null ? null : userInfo.serialize());
    }

    private void onErrorDialogClosed(View view) {

        finish();
    }

    private void beginLogin() {

        if (!AppUtils.isNetworkAvailable(this)) {

            launched = true;
            AppUtils.showAlert(
                    getString(R.string.login_no_network_title),
                    getString(R.string.login_no_network_message),
                    this::onNoNetworkClosed,
                    this
            );
        }
    }

    protected void finishWithResult(boolean success, String message, UserInfo userInfo) {

        storeResult(success, message, userInfo);

        // A failure with a message is shown in an alert first. finish, and with it the report to
        // CNCLogin, waits until onErrorDialogClosed.
        if (!success && message != null) {

            AppUtils.showAlert(
                    getString(R.string.login_error_title),
                    message,
                    this::onErrorDialogClosed,
                    this
            );
        }
        else {

            finish();
        }
    }

    @Override
    public void finish() {

        CNCLogin.getInstance().handleLoginResult(resultBundle);
        super.finish();
        // Zero resources turn off the exit animation.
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
        // 101 matches the request code passed to startLogin in onResume.
        if (requestCode == 101) {
            resultReceived = true;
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
        if (!AppUtils.getAndroidId(this).equals(deviceId)) {

            // Set before finishWithResult because this failure shows an alert, and the activity
            // goes on to onResume, which would otherwise start a login.
            launched = true;
            finishWithResult(false, "Invalid request id", null);
            return;
        }
        // Defaults to true when the lgn_sl extra is absent.
        showLoading = getIntent().getBooleanExtra("lgn_sl", true);
        // Preloads a cancelled result, so closing the no-network alert or any other early exit
        // reports it.
        storeResult(false, "Cancelled", null);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        // On recreation the flags come back from onSaveInstanceState, and the network is not
        // checked again.
        if (savedInstanceState == null) {

            beginLogin();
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
        // Clearing launched makes the next onResume start a fresh login.
        launched = false;
        wasPaused = false;
        beginLogin();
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
            // Both must hold: the activity was paused after the auth flow started, and a result
            // for request 101 has arrived.
            if (wasPaused && resultReceived) {
                processLoginIntent();
            }
        }
        else {

            launched = true;
            authProvider.startLogin(this, 101);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putBoolean("lgn_in", launched);
        outState.putBoolean("lgn_st", wasPaused);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // cancel(true) interrupts the fetch thread, and shutdown lets the executor's thread end
        // once it is idle.
        if (pendingTask != null && !pendingTask.isDone()) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
