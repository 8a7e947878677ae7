/*
 * Drives the overlay shown over a locked article. It switches between a greeting for a logged-in
 * user and a logged-out wrapper, and passes purchase and login button taps to a PurchaseListener.
 * It fills the title, text and button label from the "article_lock" object of the app config JSON.
 * loadLockContent has to run before updateLoginState is called from outside, because it binds the
 * two views that updateLoginState toggles. Each attach to a window notifies a LockListener.
 */
package cz.dornetix.reflex.ui.article;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.download.AppConfig;

import cz.dornetix.login.LoginManager;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ui.purchase.PurchaseActivity;

import org.json.JSONObject;

/**
 * Článek zamčený
 */
public class ArticleLock extends FrameLayout {

    /**
     * Called on each attach to a window; when it is null, nothing is notified.
     */
    private LockListener lockListener;
    private TextView loggedInView;
    private View loggedOutView;
    private PurchaseListener purchaseListener;

    public ArticleLock(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing until setPurchaseListener supplies a listener. The field is read at tap time,
     * so the listener may be set before or after loadLockContent.
     */
    private void handlePurchaseClick(View v) {
        if (purchaseListener != null) {
            purchaseListener.onPurchase();
        }
    }

    private void handleLoginClick(View v) {
        if (purchaseListener != null) {
            purchaseListener.onLogin();
        }
    }

    /**
     * Binds the logged-in and logged-out views before calling updateLoginState, which needs them.
     */
    public void loadLockContent() {
        loggedOutView = findViewById(R.id.logged_out_wrapper);
        loggedInView = findViewById(R.id.logged_in_label);

        updateLoginState();

        Button purchaseButton = findViewById(R.id.btn_purchase);
        purchaseButton.setOnClickListener(this::handlePurchaseClick);

        findViewById(R.id.btn_login).setOnClickListener(this::handleLoginClick);

        // A parse failure or a missing "article_lock" object is swallowed, so the layout keeps its
        // own title, text and button label. Steps that ran before the failure stay applied.
        try {
            JSONObject config = new JSONObject(AppConfig.getConfigJson());
            JSONObject configLock = config.getJSONObject("article_lock");
            TextView labelTitle = findViewById(R.id.label_title);

            // The bundled string is used only when the config has no "title"; a title that is
            // present but empty is set as it is.
            labelTitle.setText(configLock.optString("title", getContext().getString(R.string.bez_predplatneho)));

            // A missing "text" gives an empty string here, so the label keeps the visibility set
            // in the layout.
            String configText = configLock.optString("text");

            if (!TextUtils.isEmpty(configText)) {
                TextView labelText = findViewById(R.id.label_text);
                // The label's current color is read before the text is replaced, and the label is
                // made visible only after the text is set.
                PurchaseActivity.setHighlightedText(configText, labelText, labelText.getCurrentTextColor());
                labelText.setVisibility(VISIBLE);
            }

            String configButton = configLock.optString("button");
            if (!TextUtils.isEmpty(configButton)) {
                purchaseButton.setText(configButton);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Leaves exactly one of the two views visible.
     */
    public void updateLoginState() {
        if (LoginManager.isLoggedIn()) {
            loggedInView.setVisibility(VISIBLE);
            loggedOutView.setVisibility(GONE);

            Resources res = getResources();
            // Greets the user by the display name from LoginManager, formatted into the hello_user
            // string.
            loggedInView.setText(res.getString(R.string.hello_user, LoginManager.getUserDisplayName()));
        } else {
            loggedInView.setVisibility(GONE);
            loggedOutView.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, so a lock that is detached and attached again reports itself as
        // shown again.
        if (lockListener != null) {
            lockListener.onLockShown();
        }
    }

    public void setLockListener(LockListener lockListener) {
        this.lockListener = lockListener;
    }

    public void setPurchaseListener(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    /**
     * A null or empty title leaves the current title unchanged.
     */
    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.label_title)).setText(title);
        }
    }

    public interface LockListener {
        void onLockShown();
    }

    public interface PurchaseListener {
        void onPurchase();
        void onLogin();
    }
}
