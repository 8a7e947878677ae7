/*
 * Hosts SettingsFragment under a toolbar and handles the requests it sends through
 * SettingsListener: the account dialog, notification toggling and setting changes. A
 * SettingsViewModel shared with the fragment runs account deletion, whose progress and result come
 * back as DiscussionState values that renderState turns into a loading dialog and info dialogs.
 * Turning notifications on without system permission sends the user to system settings and sets
 * awaitingPermission, which onResume checks on return. Each resume also starts the cache and
 * issues size loads that the fragment displays.
 */
package cz.dornetix.reflex.ui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import cz.dornetix.login.LoginManager;
import cz.dornetix.reflex.App;
import cz.dornetix.reflex.FCM;
import cz.dornetix.reflex.R;

import base.BaseActivity;
import app.cnc.ScreenUtils;
import data.AppSettings;
import app.ui.binding.ToolbarBinding;
import state.DiscussionState;
import app.download.AccessUtils;
import app.download.Analytics;

public class SettingsActivity extends BaseActivity implements SettingsFragment.SettingsListener {
    private ToolbarBinding binding;
    private SettingsFragment fragment;
    private Dialog loadingDialog;
    private SettingsViewModel viewModel;
    private boolean awaitingPermission;

    public static void start(Activity activity) {
        if (app.download.AppSettings.canStart(activity)) {
            activity.startActivity(new Intent(activity, SettingsActivity.class));
        }
    }

    /**
     * Taps on the toolbar title go to the fragment's hidden counter, which counts them only while
     * the version row is held.
     */
    private void onHeaderClick(View view) {
        fragment.onSecretTap();
    }

    private void onDeletionConfirmed(DialogInterface dialog, int id) {
        viewModel.startAccountDeletion();
    }

    private void onLoginClick(View view) {
        AccessUtils.login(this);
    }

    private void onNotificationSettingsClick(View view) {
        // Marks that the next resume may switch notifications on if the user grants permission in
        // system settings.
        awaitingPermission = true;
        ScreenUtils.openNotificationSettings(this);
    }

    /**
     * Logged-in users get a confirmation whose positive button starts account deletion through the
     * view model. Everyone else gets a prompt whose positive button starts the login flow.
     */
    @Override
    public void onAccountClick() {
        if (LoginManager.isLoggedIn()) {
            // Falls back to the user ID when the user's name is empty; the value goes into an HTML
            // message.
            String name = LoginManager.getUserDisplayName();
            if (TextUtils.isEmpty(name)) {
                name = LoginManager.getUserId();
            }
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.DialogTheme);
            builder.setTitle(R.string.title_settings)
                    .setMessage(Html.fromHtml(getString(R.string.message_account_logout_confirm, name), Html.FROM_HTML_MODE_LEGACY))
                    .setPositiveButton(getString(R.string.button_logoff), this::onDeletionConfirmed)
                    .setNegativeButton(R.string.button_cancel, null);
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            app.download.AppSettings.showConfirmDialog(R.string.title_settings, R.string.message_account_create, R.string.button_login, this::onLoginClick, R.string.button_cancel, null, this);
        }
    }

    /**
     * @return true, pokud se nové nastavení přijme
     */
    @Override
    public boolean onNotificationsToggled(boolean enabled) {
        // check master permission (from system)
        boolean permitted = NotificationManagerCompat.from(this).areNotificationsEnabled();
        // Turning notifications on while the system blocks them shows a prompt and returns false,
        // so the switch stays off; the stored setting changes later, in onResume, only if the user
        // allowed notifications there. Turning them off, or on with permission, saves the value
        // and syncs it through FCM at once.
        if (enabled && !permitted) {
            // ask to open system settings
            String title = getString(R.string.notification_permission_title);
            String message = getString(R.string.notification_permission_text);
            String ok = getString(R.string.button_notification);
            String cancel = getString(R.string.button_cancel);
            app.download.AppSettings.showConfirmDialog(title, message, ok, this::onNotificationSettingsClick, cancel, null, this);
            return false;
        } else {
            AppSettings.setNotificationsEnabled(enabled);
            FCM.syncNotificationState(this);
            return true;
        }
    }

    @Override
    public void onSettingsChanged() {
        refreshContent();
    }

    /**
     * Every outcome state closes the loading dialog before showing its message. EmptyState reports
     * the deletion and signs the user out, BusyState the account message, and ErrorState a
     * connection error.
     */
    private void renderState(DiscussionState state) {
        // A repeated LoadingState leaves an already showing dialog as it is.
        if (state instanceof DiscussionState.LoadingState) {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else if (state instanceof DiscussionState.EmptyState) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            app.download.AppSettings.showInfoDialog(R.string.title_settings, R.string.message_account_logout, this);
            // The user is signed out right after the deletion message is shown.
            AccessUtils.signOut(this);
        } else if (state instanceof DiscussionState.BusyState) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            app.download.AppSettings.showInfoDialog(R.string.title_settings, R.string.message_account, this);
        } else if (state instanceof DiscussionState.ErrorState) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            app.download.AppSettings.showInfoDialog(R.string.message_error_title, R.string.error_connection, this);
        }
    }

    @Override
    protected void applyTopInset(int top, int bottom) {
        super.applyTopInset(top, bottom);
        ((ViewGroup.MarginLayoutParams) binding.appBar.getLayoutParams()).topMargin = top;
        // The fragment keeps the bottom inset if its list does not exist yet.
        fragment.setBottomPadding(bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ToolbarBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // After recreation the fragment manager restores the fragment under this tag, so a new one
        // is added only on first creation and the screen never holds two settings lists.
        fragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("fr_settings");
        if (fragment == null) {
            fragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, "fr_settings")
                    .commit();
        }
        setupInsets(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        setupToolbar(getSupportActionBar());
        binding.titleView.setOnClickListener(this::onHeaderClick);
        refreshContent();
        // Created before the state observer is registered, because renderState uses the dialog as
        // soon as a state is delivered.
        loadingDialog = app.download.AppSettings.createLoadingDialog(this);
        viewModel = new ViewModelProvider(this).get(SettingsViewModel.class);
        viewModel.state.observe(this, given -> renderState(given));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing is dismissed so it does not outlive the activity's window.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        App.setCurrentActivityName(SettingsActivity.class.getName());
        // zapnout notifikace jen pokud uzivatel strkne do systemu (onNotificationSettingsClick)
        boolean permitted = NotificationManagerCompat.from(this).areNotificationsEnabled();
        // awaitingPermission is cleared on every resume, so only the first return after opening
        // system settings can switch notifications on. Granting permission at some other time
        // leaves the app setting unchanged.
        if (awaitingPermission && permitted) {
            AppSettings.setNotificationsEnabled(true);
            FCM.syncNotificationState(this);
        }
        awaitingPermission = false;
        // The switch is then resynced with the system permission and the stored setting.
        fragment.updateNotificationsPref();
        Analytics.logScreenView("Settings", this);
        viewModel.startCacheSizeLoad();
        viewModel.startIssuesSizeLoad();
    }
}
