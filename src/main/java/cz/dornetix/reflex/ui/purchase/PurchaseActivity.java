/*
 * Shows a purchase screen built from a JSON description and drives buying, restoring and login
 * around it. The JSON comes either from the launching intent or from the app config.
 * populateScreen inflates promo and product rows and wires each buy button. Prices are bound first
 * from whatever the billing manager already holds, then again once fetchDetails calls back. Buying
 * runs startPurchase, then a login or confirm dialog, then BillingManager.purchase; a login detour
 * is resumed through boolean flags set in onSignInClick and onResume and read in onUpdate. Billing
 * and voucher callbacks finish the activity with RESULT_OK as soon as access is granted.
 */
package cz.dornetix.reflex.ui.purchase;

import app.cnc.ScreenUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.dornetix.login.LoginManager;
import cz.dornetix.reflex.R;

import app.download.AccessUtils;
import app.download.Analytics;
import app.download.AppConfig;
import app.download.AppSettings;
import app.download.VoucherDialogs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import base.BaseActivity;
import billing.BillingManager;

/**
 * Listens to both the voucher dialogs singleton and the billing manager; either source can report
 * granted access, and both paths finish the screen with RESULT_OK.
 */
public class PurchaseActivity extends BaseActivity implements VoucherDialogs.UpdateListener, BillingManager.BillingListener {
    /**
     * Request code passed to startActivityForResult in openScreenWithData, so the caller can match
     * this screen's result.
     */
    private static final int RC_REQ = 7001;

    /**
     * Marker that setHighlightedText looks for; the text between the first two markers is drawn
     * bold and coloured, and the markers are removed.
     */
    private static final String UNDERLINE_SEPARATOR = "|";
    /**
     * Intent extra key holding the screen's JSON; when present it replaces AppConfig's purchase
     * data and the error screen offers no retry.
     */
    public static final String EXTRA_DATA = "pd";

    private Dialog progressDialog;
    private BillingManager billingManager;
    private TextView accountText;
    private TextView trialText;

    private Button retryButton;
    private TextView errorText;

    private View loadingView;
    private View scrollView;
    private View errorView;

    private View loginView;

    /**
     * Product id most recently passed to startPurchase, kept so the purchase can be started again
     * in onUpdate after the user returns from logging in.
     */
    private String pendingPurchaseData = null;
    /**
     * Set when the user picks sign in from the login dialog; onResume consumes it once the login
     * screen returns.
     */
    private boolean loginRequested = false;
    /**
     * Set in onResume when the login detour ended logged in; onUpdate clears it and restarts the
     * pending purchase.
     */
    private boolean purchaseAfterLogin = false;
    /**
     * Set by restorePurchases so the next logged-in callback can tell the user when the restore
     * produced no access.
     */
    private boolean restorePending = false;

    @Override
    public void onError(String error, String code) {
    }

    @Override
    public void onLoginChanged(boolean isLoggedIn) {
        // A logged-in report ends the loading state, so the progress dialog shown by onLoading is
        // closed here.
        if (isLoggedIn && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Only the first logged-in callback after a restore reports missing access; the flag is
        // cleared before the check so later callbacks stay silent.
        if (isLoggedIn && restorePending) {
            restorePending = false;
            if (!AccessUtils.hasAccess(this)) {
                AppSettings.showToast(R.string.missing_access, this);
            }
        }

        // Checked whatever the login state, so any callback that coincides with granted access
        // closes the screen and tells the caller via RESULT_OK.
        if (AccessUtils.hasAccess(this)) {
            setResult(RESULT_OK);
            finish();
        }
    }
    @Override
    public void onLoading(boolean isLoading){
        // Only shows the dialog; a false value does not dismiss it, so it stays until
        // onLoginChanged reports a login or the activity is destroyed.
        if (isLoading && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onUpdate() {
        // Called by VoucherDialogs while the activity is resumed; granted access wins over any
        // pending purchase.
        if (AccessUtils.hasAccess(this)) {
            setResult(RESULT_OK);
            finish();
            return;
        }

        // Second half of the login detour: startPurchase stored the id, onSignInClick opened
        // login, and onResume set this flag. Restarting the purchase now reaches the confirm
        // dialog if the user is still logged in.
        if (purchaseAfterLogin) {
            purchaseAfterLogin = false;
            String data = pendingPurchaseData;
            if (!TextUtils.isEmpty(data)) {
                startPurchase(data);
            }
        }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The billing manager is a shared instance; registering here sends its callbacks to this
        // activity until onDestroy clears the listener.
        billingManager = BillingManager.getInstance(this);
        billingManager.setListener(this);
        setContentView(R.layout.activity_purchase);
        loadingView = findViewById(R.id.loading_layout);
        scrollView = findViewById(R.id.scroll_layout);
        trialText = findViewById(R.id.trial_info_text);
        loginView = findViewById(R.id.login_layout);
        accountText = findViewById(R.id.account_label);

        errorView = findViewById(R.id.error_layout);
        errorText = findViewById(R.id.error_label);
        retryButton = findViewById(R.id.retry_button);

        // Created before populateScreen runs and before any billing callback can arrive, since
        // onLoading and onLoginChanged use it without a null check.
        progressDialog = AppSettings.createProgressDialog(this);
        setupToolbar(findViewById(R.id.layout_info_top));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // With the extra, exactly that JSON is shown, and an empty value gives the empty-data
        // message without retry. Otherwise AppConfig's data is used and a failure offers retry,
        // which reloads AppConfig data.
        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_DATA)) {
            populateScreen(intent.getStringExtra(EXTRA_DATA), false);
        } else {
            populateScreen(AppConfig.getPurchaseData(), true);
        }

        updateAccountLabel();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener stops the shared billing manager from calling back into a
        // destroyed activity; an open progress dialog is dismissed so its window is not leaked.
        billingManager.setListener(null);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The voucher listener is registered only between onResume and onPause, so onUpdate never
        // runs while the screen is in the background.
        VoucherDialogs.getInstance().removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before the login flag is handled; updateAccountLabel refreshes the account
        // area in case login changed while the screen was away.
        VoucherDialogs.getInstance().setListener(this);
        updateAccountLabel();

        // Consumed once per sign-in request; if the user came back without logging in,
        // purchaseAfterLogin stays false and the pending purchase is not restarted.
        if (loginRequested) {
            loginRequested = false;
            if (LoginManager.isLoggedIn()) {
                purchaseAfterLogin = true;
            }
        }
        Analytics.logScreen("Purchase", this);
    }

    private void populateScreen(String jsonData, boolean showRetry) {
        // Empty input never reaches the parser; showRetry decides both the message and whether the
        // retry button appears.
        if (TextUtils.isEmpty(jsonData)) {
            showError(getString(showRetry ? R.string.error_getting_data : R.string.error_empty_data), showRetry);
            // The exception is thrown and caught only so Crashlytics receives a stack trace for
            // the empty-screen case; the flag in the message tells which source was empty.
            try {
                throw new RuntimeException("Empty purchase screen, baseOffer: " + showRetry);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return;
        }

        // Loading stays visible while views are built and is hidden at the end of the try block;
        // the trial text starts hidden and only bindProductPrice shows it again.
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        trialText.setVisibility(View.GONE);

        try {
            JSONObject json = new JSONObject(jsonData);
            LayoutInflater inflater = LayoutInflater.from(this);

            TextView labelView = findViewById(R.id.info_label);
            // Missing keys fall back to string resources for label and title; the subtitle has no
            // fallback and is hidden when empty.
            labelView.setText(json.optString("label", getString(R.string.purchase_screen_label)));

            TextView titleView = findViewById(R.id.title);
            titleView.setText(json.optString("title", getString(R.string.app_name)));

            TextView textView = findViewById(R.id.subtitle);
            textView.setText(json.optString("text"));
            if (!TextUtils.isEmpty(textView.getText())) {
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }

            LinearLayout promoLayout = findViewById(R.id.promo_container);
            // Each promo block is a title plus a list of item strings; blocks without items are
            // skipped entirely, title included.
            final JSONArray promoArray = json.optJSONArray("promo");
            if (promoArray != null) {
                for (int i = 0; i < promoArray.length(); i++) {
                    JSONObject promoObject = promoArray.getJSONObject(i);
                    String promoTitle = promoObject.optString("title");
                    JSONArray promoItems = promoObject.optJSONArray("items");
                    if (promoItems == null || promoItems.length() <= 0) {
                        continue;
                    }

                    if (!TextUtils.isEmpty(promoTitle)) {
                        TextView promoTitleView = (TextView) inflater.inflate(R.layout.area_feature_item_title, promoLayout, false);
                        // Titles after the first block get a smaller size. getDimension returns
                        // pixels, so dividing by density turns the value back into a
                        // density-independent number, which setTextSize(float) applies in
                        // scaled-pixel units.
                        if (i > 0) {
                            promoTitleView.setTextSize(getResources().getDimension(R.dimen._12ssp) / getResources().getDisplayMetrics().density);
                        }
                        promoTitleView.setText(promoTitle);
                        promoLayout.addView(promoTitleView);
                    }

                    for (int j = 0; j < promoItems.length(); j++) {
                        String feature = promoItems.getString(j);
                        TextView featureView = (TextView) inflater.inflate(R.layout.area_feature_promo_item, promoLayout, false);
                        setHighlightedText(feature, featureView, featureView.getCurrentTextColor());
                        promoLayout.addView(featureView);
                    }
                }
            }

            LinearLayout productsLayout = findViewById(R.id.products_container);
            final JSONArray array = json.optJSONArray("products");
            if (array != null) {

                for (int i = 0; i < array.length(); i++) {
                    JSONObject itemObject = array.getJSONObject(i);

                    // optInt returns 0 when type is missing, so an untyped product renders as a
                    // one-time option; types other than 0, 1 and 2 are inflated by neither branch
                    // below.
                    int productType = itemObject.optInt("type");
                    int productLogo = itemObject.optInt("logo");

                    final String productId = itemObject.optString("id");
                    final String productTitle = itemObject.optString("title");
                    String productDesc = itemObject.optString("subtitle");
                    String productPrice = itemObject.optString("price");
                    String productDuration = itemObject.optString("duration");
                    String productNote = itemObject.optString("text");
                    String productTag = itemObject.optString("label");
                    String productButton = itemObject.optString("button");
                    String productUrl = itemObject.optString("url");
                    JSONArray productFeatures = itemObject.optJSONArray("feature");

                    // product types: 0 and 2 show price and features, 1 is a plain option
                    int itemLayout = productType == 1 ? R.layout.area_subscription_option_item : R.layout.area_one_time_option_item;
                    // Example: type 1 picks the subscription option layout, type 2 the update
                    // layout, and 0 or any other value the one-time layout.
                    if (productType == 2) {
                        itemLayout = R.layout.area_subscription_update_option;
                    }

                    if (productType == 0 || productType == 2) {
                        View productView = inflater.inflate(itemLayout, productsLayout, false);

                        //set correct logo
                        if (productLogo == 1) {
                            // Logo 1 hides the 7dots view so only the cnc logo remains, logo 2
                            // does the reverse, and any other value, including a missing one,
                            // hides both.
                            productView.findViewById(R.id.option_7dots_logo).setVisibility(View.GONE);
                        } else if (productLogo == 2) {
                            productView.findViewById(R.id.option_cnc_logo).setVisibility(View.GONE);
                        } else {
                            productView.findViewById(R.id.option_cnc_logo).setVisibility(View.GONE);
                            productView.findViewById(R.id.option_7dots_logo).setVisibility(View.GONE);
                        }

                        TextView optionTitleView = productView.findViewById(R.id.title);
                        optionTitleView.setText(productTitle);
                        optionTitleView.setVisibility(TextUtils.isEmpty(productTitle) ? View.GONE : View.VISIBLE);

                        TextView descView = productView.findViewById(R.id.subtitle);
                        setHighlightedText(productDesc, descView, descView.getCurrentTextColor());
                        descView.setVisibility(TextUtils.isEmpty(productDesc) ? View.GONE : View.VISIBLE);

                        final TextView priceView = productView.findViewById(R.id.price_label);
                        // Visibility here follows the JSON price; bindProductPrice then overrides
                        // it from the billing details, hiding the price while none are known.
                        priceView.setVisibility(TextUtils.isEmpty(productPrice) ? View.GONE : View.VISIBLE);

                        final TextView durationLabel = productView.findViewById(R.id.duration_label);
                        durationLabel.setText(productDuration);

                        // The first binding uses whatever price details the billing manager
                        // already holds. descView is passed as the tag label, so an introductory
                        // price text can replace the subtitle.
                        bindProductPrice(priceView, durationLabel, descView, productId);

                        //refresh prices in background
                        List<String> ids = new ArrayList<>();
                        ids.add(productId);
                        // One fetch per product. Its callback may arrive off the main thread, so
                        // rebinding is posted through runOnUiThread; the lambda captures this
                        // row's views, so each callback updates only its own row.
                        billingManager.fetchDetails(ids, () -> refreshPricesOnUiThread(priceView, durationLabel, descView, productId));

                        TextView noteView = productView.findViewById(R.id.text);
                        setHighlightedText(productNote, noteView, ContextCompat.getColor(this, R.color.purchase_note_text));
                        noteView.setVisibility(TextUtils.isEmpty(productNote) ? View.GONE : View.VISIBLE);

                        // The tag view is touched only when a label exists; otherwise it keeps the
                        // layout's default visibility.
                        if (!TextUtils.isEmpty(productTag)) {
                            TextView tagView = productView.findViewById(R.id.option_tag);
                            tagView.setVisibility(View.VISIBLE);
                            tagView.setText(productTag);
                        }

                        LinearLayout featureLayout = productView.findViewById(R.id.features_container);
                        if (productFeatures != null) {
                            for (int j = 0; j < productFeatures.length(); j++) {
                                String feature = productFeatures.getString(j);

                                TextView featureView;
                                if (productType == 2) {
                                    // Feature rows are inflated against productsLayout for layout
                                    // params but added to this product's features container; type
                                    // 2 uses a different row layout.
                                    featureView = (TextView) inflater.inflate(R.layout.area_option_feature_c, productsLayout, false);
                                } else {
                                    featureView = (TextView) inflater.inflate(R.layout.area_option_feature_b, productsLayout, false);
                                }
                                setHighlightedText(feature, featureView, featureView.getCurrentTextColor());
                                featureLayout.addView(featureView);
                            }
                        } else {
                            featureLayout.setVisibility(View.GONE);
                        }

                        Button buyButton = productView.findViewById(R.id.buy_button);
                        // An empty button text keeps the layout's default caption.
                        if (!TextUtils.isEmpty(productButton)) {
                            buyButton.setText(productButton);
                        }
                        // The captured productUrl decides the click: a non-empty URL is opened
                        // instead of starting an in-app purchase.
                        buyButton.setOnClickListener(v -> onProductBuyClick(productUrl, productId, v));
                        productsLayout.addView(productView);
                    }

                    // Plain options share title, subtitle, note and button handling with priced
                    // products but have no logo, price, tag or feature list.
                    if (productType == 1) {
                        View subView = inflater.inflate(itemLayout, productsLayout, false);

                        TextView optionTitleView = subView.findViewById(R.id.title);
                        optionTitleView.setText(productTitle);
                        optionTitleView.setVisibility(TextUtils.isEmpty(productTitle) ? View.GONE : View.VISIBLE);

                        TextView descView = subView.findViewById(R.id.subtitle);
                        setHighlightedText(productDesc, descView, descView.getCurrentTextColor());
                        descView.setVisibility(TextUtils.isEmpty(productDesc) ? View.GONE : View.VISIBLE);

                        TextView noteView = subView.findViewById(R.id.text);
                        setHighlightedText(productNote, noteView, ContextCompat.getColor(this, R.color.purchase_note_text));
                        noteView.setVisibility(TextUtils.isEmpty(productNote) ? View.GONE : View.VISIBLE);

                        Button buyButton = subView.findViewById(R.id.buy_button);
                        if (!TextUtils.isEmpty(productButton)) {
                            buyButton.setText(productButton);
                        }
                        buyButton.setOnClickListener(v -> onSubscriptionBuyClick(productUrl, productId, v));
                        productsLayout.addView(subView);
                    }
                }
            }

            // Login and restore buttons are wired only after parsing succeeds; a parse failure
            // leaves them without listeners.
            findViewById(R.id.login_button).setOnClickListener(this::onLoginClick);
            View restoreView = findViewById(R.id.restore_button);
            restoreView.setOnClickListener(this::onRestoreClick);
            loadingView.setVisibility(View.GONE);

        } catch (Exception e) {
            // The raw JSON is attached as a custom key so the failing input travels with the crash
            // report; this error view offers no retry.
            FirebaseCrashlytics.getInstance().setCustomKey("purchase_screen_android", jsonData);
            FirebaseCrashlytics.getInstance().recordException(e);
            showError(getString(R.string.error_getting_data), false);
        }
    }

    /**
     * Lets the billing callback rebind a row with the same views captured when the row was
     * inflated.
     */
    private void refreshPrices(TextView priceView, TextView durationLabel, TextView tagLabel, String productId) {
        bindProductPrice(priceView, durationLabel, tagLabel, productId);
    }

    private void refreshPricesOnUiThread(TextView priceView, TextView durationLabel, TextView tagLabel, String productId) {
        runOnUiThread(() -> refreshPrices(priceView, durationLabel, tagLabel, productId));
    }

    /**
     * When AppSettings.isOnline reports offline, the click does nothing; otherwise a URL from the
     * JSON takes priority over the in-app purchase.
     */
    private void onProductBuyClick(String productUrl, String productId, View buttonView) {
        if (AppSettings.isOnline(this)) {
            if (TextUtils.isEmpty(productUrl)) {
                startPurchase(productId);
            } else {
                AppSettings.openUrl(productUrl, buttonView.getContext());
            }
        }
    }

    /**
     * Makes the same decision as onProductBuyClick and is used for type 1 rows.
     */
    private void onSubscriptionBuyClick(String subscriptionUrl, String productId, View buttonView) {
        if (AppSettings.isOnline(this)) {
            if (TextUtils.isEmpty(subscriptionUrl)) {
                startPurchase(productId);
            } else {
                AppSettings.openUrl(subscriptionUrl, buttonView.getContext());
            }
        }
    }

    private void onLoginClick(View v) {
        AccessUtils.openLogin(this);
    }

    /**
     * Offline clicks are ignored; restorePurchases marks the restore as pending before asking
     * billing.
     */
    private void onRestoreClick(View v) {
        if (AppSettings.isOnline(this)) {
            restorePurchases();
        }
    }

    /**
     * Unlike onLoginClick, this path sets loginRequested so that onResume can resume the pending
     * purchase.
     */
    private void onSignInClick(View v) {
        loginRequested = true;
        AccessUtils.openLogin(this);
    }

    /**
     * The dialog is closed before the billing flow is launched for the id captured when the dialog
     * was built.
     */
    private void onConfirmPurchase(String productId, DialogInterface dialog, int which) {
        dialog.dismiss();
        billingManager.purchase(productId);
    }

    private void onRetryClick(View v){
        // Disabled until the config refresh calls back, so repeated taps cannot start overlapping
        // refreshes.
        retryButton.setEnabled(false);
        AppConfig.refresh(() -> {
            reloadScreen();
        });
    }
    private void reloadScreen() {
        retryButton.setEnabled(true);
        // Always repopulates from AppConfig with retry enabled, wherever the first data came from.
        populateScreen(AppConfig.getPurchaseData(), true);
    }

    /**
     * Drops a zero decimal part in either notation, e.g. "129,00 Kč" becomes "129 Kč" and "4.00"
     * becomes "4".
     */
    private String trimPriceZeros(String price){
        return price.replace(",00", "").replace(".00","");
    }

    private void bindProductPrice(TextView priceView, TextView durationLabel, TextView tagLabel, String productId) {
        String price = null;
        try {
            // The billing manager returns a JSON string, or an empty one when no details are
            // loaded yet. "price" is read with getString, so a missing key throws and leaves price
            // null.
            String jsonData = billingManager.getPriceDetails(productId);
            if (!TextUtils.isEmpty(jsonData)) {
                JSONObject json = new JSONObject(jsonData);
                price = trimPriceZeros(json.getString("price"));
                priceView.setText(price);

                // optString returns an empty string for absent keys, so missing introductory or
                // trial fields simply skip their branches.
                String introductoryPricePeriod = json.optString("introductoryPricePeriod");
                String introductoryPrice = trimPriceZeros(json.optString("introductoryPrice"));
                String freeTrialPeriod = json.optString("freeTrialPeriod");

                String tagLabelText = null;

                // introductory price label for monthly or yearly periods
                if(!TextUtils.isEmpty(introductoryPricePeriod)) {
                    // Periods are compared case-insensitively: "P1M" with introductoryPrice "49,00
                    // Kč" yields the monthly label formatted with "49 Kč", while other periods
                    // such as "P3M" produce no label.
                    if(introductoryPricePeriod.equalsIgnoreCase("p1m")) {
                        tagLabelText = getString(R.string.purchase_month_time_sub_label, introductoryPrice);
                    }
                    else if (introductoryPricePeriod.equalsIgnoreCase("p1y")) {
                        tagLabelText = getString(R.string.purchase_yearly_time_sub_label, introductoryPrice);
                    }
                }

                // Without a label the tag view keeps its previous text, and the visibility below
                // is decided by that text, so a subtitle already set stays shown.
                if(!TextUtils.isEmpty(tagLabelText)){
                    setHighlightedText(tagLabelText, tagLabel, tagLabel.getCurrentTextColor());
                }
                tagLabel.setVisibility(TextUtils.isEmpty(tagLabel.getText()) ? View.GONE : View.VISIBLE);
                // The trial text is only ever switched on here and is shared by all rows, so one
                // product with a trial period is enough to show it.
                if (!freeTrialPeriod.isEmpty()){
                    trialText.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            // the price stays as far as it was read
        }
        // Runs after success and failure alike: a null price hides both price and duration,
        // keeping the two labels in step.
        priceView.setVisibility(TextUtils.isEmpty(price) ? View.GONE : View.VISIBLE);
        durationLabel.setVisibility(priceView.getVisibility());
    }

    private void showConfirmDialog(String productId) {
        // The terms text is made to look like a link by adding the underline flag to its existing
        // paint flags.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_confirm_purchase, findViewById(R.id.layout_dialog_container), false);
        TextView termsButton = dialogView.findViewById(R.id.terms_button);
        termsButton.setPaintFlags(termsButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsButton.setOnClickListener(this::onTermsClick);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogTheme);
        builder.setTitle(R.string.confirm_purchase_title);
        builder.setMessage(R.string.confirm_purchase_upgrade);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.buy, (dialog, which) -> onConfirmPurchase(productId, dialog, which));
        builder.setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
        Dialog confirmDialog = builder.create();
        // Outside taps are ignored, so the dialog closes only through its buttons or back.
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.show();
    }
    private void onTermsClick(View v) {
        AppSettings.openUrl("https://www.publisher.example/podminky-placeneho-obsahu", this);
    }

    /**
     * Only the first pair of separators gets highlighting, in the colour given by highlightColor plus bold.
     * Empty or null text leaves the view's current text untouched rather than clearing it.
     */
    public static void setHighlightedText(String text, TextView textView, int highlightColor) {
        if (!TextUtils.isEmpty(text)) {
            // Example: for "a|bc|d", sep1 is 1 and sep2 is 4, decremented to 3 because the first
            // marker is removed before it. The text becomes "abcd" and the span 1..3 covers "bc".
            int sep1 = text.indexOf(UNDERLINE_SEPARATOR);
            int sep2 = -1;
            if (sep1 >= 0) {
                sep2 = text.indexOf(UNDERLINE_SEPARATOR, sep1 + 1);
                if (sep2 >= 0) {
                    sep2--;
                    // replace removes every marker, not just the pair, so any later markers vanish
                    // without highlighting. With a single marker nothing is removed and it stays
                    // visible.
                    text = text.replace(UNDERLINE_SEPARATOR, "");
                }
            }

            SpannableString span = new SpannableString(text);
            if (sep1 >= 0 && sep2 >= 0) {
                span.setSpan(new ForegroundColorSpan(highlightColor), sep1, sep2, 0);
                span.setSpan(new StyleSpan(Typeface.BOLD), sep1, sep2, 0);
            }
            textView.setText(span);
        }
    }

    private void showError(String errorMessage, boolean showButton) {
        // Hides loading and shows the message; the retry listener is attached only when the button
        // is shown.
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorText.setText(errorMessage);
        retryButton.setVisibility(showButton ? View.VISIBLE : View.GONE);
        if (showButton) {
            retryButton.setOnClickListener(this::onRetryClick);
        }
    }


    @Override
    //keeps screen content clear of the bottom inset
    protected void onInsetsChanged(int top, int bottom) {
        super.onInsetsChanged(top, bottom);
        // Both the scrollable content and the error view get the bottom inset as padding; the
        // loading view is left unpadded.
        scrollView.setPadding(0, 0, 0, bottom);
        errorView.setPadding(0, 0, 0, bottom);
    }

    //open purchase screen  from ui
    public static void openScreen(Activity activity) {
        openScreenWithData(activity, null);
    }
    //open with json data in extra
    public static void openScreenWithData(Activity activity, String data) {
        // The screen opens only when the user lacks access and is online; otherwise the call does
        // nothing. Statuses 4 and 5 show an update dialog that opens the store listing instead of
        // the purchase screen.
        if (!AccessUtils.hasAccess(activity) && AppSettings.isOnline(activity)) {
            int status = AccessUtils.getStatus();
            if (status == 5 || status == 4) {
                AppSettings.showErrorDialog(R.string.err_generic, R.string.error_update_app, R.string.update, v -> ScreenUtils.openApp("cz.ringieraxelspringer.reflexgoogle", AccessUtils.getStoreUrl(), activity), R.string.cancel, null, activity);
            } else {
                Intent intent = new Intent(activity, PurchaseActivity.class);
                // Null data omits the extra, so onCreate falls back to AppConfig data with retry.
                if (data != null) {
                    intent.putExtra(EXTRA_DATA, data);
                }
                activity.startActivityForResult(intent, RC_REQ);
            }
        }
    }

    public void startPurchase(String productId) {
        // Stored before the login check so the same id can be resumed after a login detour.
        pendingPurchaseData = productId;
        if (LoginManager.isLoggedIn()) {
            showConfirmDialog(productId);
        } else {
            showLoginDialog();
        }
    }

    private void showLoginDialog() {
        AppSettings.showDialog(getString(R.string.purchase), getString(R.string.missing_login_text), getString(R.string.sign_in), this::onSignInClick, getString(R.string.cancel), null, this);
    }

    public void restorePurchases() {
        // The flag is set before the billing restore so the logged-in callback that follows can
        // report missing access.
        restorePending = true;
        billingManager.restore();
    }

    public void updateAccountLabel() {
        // Called from onCreate and on every onResume, so the account area reflects login changes
        // made on other screens.
        if (LoginManager.isLoggedIn()) {
            accountText.setVisibility(View.VISIBLE);
            loginView.setVisibility(View.GONE);
            accountText.setText(getResources().getString(R.string.user_name, LoginManager.getUserDisplayName()));
        } else {
            accountText.setVisibility(View.GONE);
            loginView.setVisibility(View.VISIBLE);
        }
    }
}
