package base;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import cz.dornetix.login.LoginManager;
import host.IntroHost;

/**
 * Base of the app's screens: draws edge to edge and hands the system-bar insets to the screen,
 * sets up the action bar, and routes back presses and the toolbar's home button.
 * The screens override the inset hook under one of its names (onInsetsApplied, applyWindowInsets,
 * applyTopInset, applyInsets, onInsetsChanged); each receives the same top and bottom inset.
 */
public class BaseActivity extends AppCompatActivity {

    /** Disabled until a screen enables it; then a back press goes to closeDrawerOrBack(). */
    protected final OnBackPressedCallback backCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            closeDrawerOrBack();
        }
    };
    /** The same callback under the name IntroActivity uses. */
    protected final OnBackPressedCallback backPressedCallback = backCallback;

    private View topInsetView;
    private Boolean loggedIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A login or logout made on another screen (login, account) reloads the comments here.
        boolean now = LoginManager.isLoggedIn();
        if (loggedIn != null && loggedIn != now) {
            reloadComments();
        }
        loggedIn = now;
    }

    @Override
    protected void onStop() {
        super.onStop();
        onStopped();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onNavigateBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Listens for the window insets on the given view and passes them to the inset hooks. */
    protected void setupInsets(View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            if (topInsetView != null) {
                topInsetView.setPadding(topInsetView.getPaddingLeft(), bars.top, topInsetView.getPaddingRight(), topInsetView.getPaddingBottom());
            }
            dispatchInsets(bars.top, bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }

    protected void applyInsets(View view) {
        setupInsets(view);
    }

    protected void applyWindowInsets(View view) {
        setupInsets(view);
    }

    protected void setupSystemBars(View view) {
        setupInsets(view);
    }

    protected void setupInsetView(View view) {
        setupInsets(view);
    }

    /** The given top view (toolbar area) takes the top inset as its top padding. */
    protected void setupToolbar(View topView) {
        topInsetView = topView;
        setupInsets(topView);
    }

    private void dispatchInsets(int top, int bottom) {
        onInsetsApplied(top, bottom);
        applyWindowInsets(top, bottom);
        applyTopInset(top, bottom);
        applyInsets(top, bottom);
        onInsetsChanged(top, bottom);
    }

    protected void onInsetsApplied(int top, int bottom) {
    }

    protected void applyWindowInsets(int top, int bottom) {
    }

    protected void applyTopInset(int top, int bottom) {
    }

    protected void applyInsets(int top, int bottom) {
    }

    protected void onInsetsChanged(int top, int bottom) {
    }

    /** Action bar with the back arrow and the screen title. */
    protected void setupActionBar(ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Action bar with the back arrow; the screen shows its own title view. */
    protected void setupToolbar(ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /** Applies the display settings (soft keys hidden or shown). */
    protected void refreshContent() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (data.AppSettings.isSoftKeys()) {
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.navigationBars());
        } else {
            controller.show(WindowInsetsCompat.Type.navigationBars());
        }
    }

    /** Re-applies the settings and rebuilds the options menu (login and download state). */
    protected void refreshAppState() {
        refreshContent();
        invalidateOptionsMenu();
    }

    /** Called when the login state changed while the screen was away. */
    protected void reloadComments() {
    }

    /** Called from onStop. */
    protected void onStopped() {
    }

    /** Back press while the back callback is enabled; screens with a drawer close it first. */
    public void closeDrawerOrBack() {
        onNavigateBack();
    }

    /** Leaves the screen: an intro host decides itself, other screens finish. */
    public void onNavigateBack() {
        if (this instanceof IntroHost) {
            ((IntroHost) this).onBackNavigation();
        } else {
            finish();
        }
    }
}
