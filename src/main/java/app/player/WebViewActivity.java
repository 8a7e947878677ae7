/*
 * Shows a web page from the "vur" intent extra in a WebView and accepts only http and https URLs.
 * onCreate loads it when the network is up, or shows the error view with a retry button. The
 * client reveals the WebView on the first finished load, keeps navigations to the same URL or path
 * inside and sends other links out of the app. While resumed, the activity listens to
 * FragmentVisibility and reloads the page if it has not been shown yet.
 */
package app.player;

import app.cnc.FragmentVisibility;
import app.cnc.ScreenUtils;
import cz.dornetix.reflex.R;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URL;

public abstract class WebViewActivity extends AppCompatActivity implements FragmentVisibility.VisibilityListener {

    private WebView webView;
    private View loadingView;
    private ProgressBar progressBar;

    /**
     * The starting URL; the retry button, visibility reloads and the in-app navigation check all
     * compare with or reload this value.
     */
    private String url;

    /**
     * Reloads the original URL, not the last page visited.
     */
    private void reloadPage(View view) {
        setLoadingState(false, true);
        webView.loadUrl(url);
    }

    /**
     * When showError is true, the error view is shown and the spinner is always hidden. Otherwise
     * showProgress alone controls the spinner.
     */
    private void setLoadingState(boolean showError, boolean showProgress) {
        if(showError) {
            loadingView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.GONE);
            progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // Acts only while the WebView is still hidden, that is before the first successful load:
        // it stops any load in progress and starts the original URL again, so a page already shown
        // is left alone.
        if(webView.getVisibility() != View.VISIBLE) {
            webView.stopLoading();
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        url = getIntent().getStringExtra("vur");

        if(TextUtils.isEmpty(url) || !isWebUrl(url)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_web_video);

        webView = findViewById(R.id.webView);
        loadingView = findViewById(R.id.loadingView);
        progressBar = findViewById(R.id.progressBar);

        // File URLs are not allowed in this WebView; only network pages are loaded.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setFocusable(false);
        webView.setFocusableInTouchMode(false);
        webView.setLongClickable(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOnLongClickListener(view -> true );

        // Starts with the spinner, which is replaced by the error view when offline.
        setLoadingState(false, true);

        if(ScreenUtils.isNetworkAvailable(this)) {
            webView.loadUrl(url);
        } else {
            setLoadingState(true, false);
        }

        loadingView.findViewById(R.id.retryButton).setOnClickListener(this::reloadPage);
    }

    private static boolean isWebUrl(String value) {
        String scheme = Uri.parse(value).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    protected void onPause() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
        FragmentVisibility.getInstance(this).removeListener(this);
        if(webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        super.onResume();
        if(webView != null) {
            webView.onResume();
        }
        FragmentVisibility.getInstance(this).addListener(this);
    }

    private class UrlWebViewClient extends WebViewClient {
        private boolean shouldOpenExternally(String url) {
            // process internal
            if (WebViewActivity.this.url.equalsIgnoreCase(url)) {
                return false;
            }
            try {
                String mainPath = new URL(WebViewActivity.this.url).getPath();
                String redirectPath =  new URL(url).getPath();
                if (!TextUtils.isEmpty(mainPath) && mainPath.equals(redirectPath)) {
                    return false;
                }
            } catch (Exception ignored) {

            }
            return true;
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The first finished load with the network up hides the spinner and the error view and
            // shows the page; later loads skip this because the WebView is already visible.
            if(webView.getVisibility()!=View.VISIBLE && ScreenUtils.isNetworkAvailable(WebViewActivity.this)) {
                setLoadingState(false, false);
                webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Also fires for failed subresources, which leave the page working; only a failed
            // page switches to the error view.
            if(request.isForMainFrame()) {
                setLoadingState(true, false);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true cancels the load in the WebView after the URL goes to
            // ScreenUtils.openExternally; false lets the WebView follow it.
            boolean openExternally = shouldOpenExternally(request.getUrl().toString());
            if(openExternally) {
                ScreenUtils.openExternally(request.getUrl(), WebViewActivity.this);
            }
            return openExternally;
        }
    }

}
