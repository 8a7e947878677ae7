/*
 * Deprecated screen that shows a bundled HTML page, with a style block built from app colours and
 * an edition link filled in. Every link tapped in the page goes to ScreenUtils.openUrl. Static
 * helpers show a dialog leading to the same edition URL when AppHelper says it is due. The WebView
 * follows the activity's pause and resume and takes the bottom inset as its margin.
 */
package cz.dornetix.reflex;

import app.cnc.ScreenUtils;
import app.data.DataManager;
import app.download.AppHelper;
import app.download.Analytics;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import base.BaseActivity;

@Deprecated
public class TerminateActivity extends BaseActivity {
    private WebView webView;

    private class TerminateUrlViewClient extends WebViewClient {
        /**
         * Always returns true, so the WebView never navigates itself and every link is handed to
         * ScreenUtils.openUrl.
         */
        private boolean openUrl(String url) {
            ScreenUtils.openUrl(url, TerminateActivity.this);
            return true;
        }

        @Override // android.webkit.WebViewClient
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            return openUrl(webResourceRequest.getUrl().toString());
        }
    }

    /**
     * The dialog appears only when AppHelper.shouldShowTerminate allows it.
     */
    public static void showTerminateDialogIfNeeded(Activity activity) {
        if (AppHelper.shouldShowTerminate(activity)) {
            showTerminateDialog(activity);
        }
    }

    public static void showTerminateDialog(final Activity activity) {
        // The positive action opens the fixed edition URL. The close button gets a null listener.
        AppHelper.showDialog(null, activity.getString(R.string.terminate_title), activity.getString(R.string.terminate_text),
                (view) -> ScreenUtils.openUrl("https://www.ikiosek.cz/vydani/vydani/5e678e48ea7eab1326d2701f-reflex", activity),
                activity.getString(R.string.button_close), null, activity);
    }

    @Override // base.BaseActivity
    protected void onInsetsApplied(int top, int bottom) {
        super.onInsetsApplied(top, bottom);
        // webView is null until onCreate assigns it; until then the inset only reaches the
        // superclass.
        if (webView != null) {
            ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin = bottom;
        }
    }

    @Override // androidx.fragment.app.FragmentActivity, androidx.activity.ComponentActivity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminate);
        this.webView = (WebView) findViewById(R.id.terminate_web_view);
        setSupportActionBar((Toolbar) findViewById(R.id.terminate_toolbar));
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(false);
        }
        try {
            // Enables file access and DOM storage and allows mixed content in compatibility mode.
            // It installs a plain chrome client and the link-redirecting view client.
            this.webView.getSettings().setAllowFileAccess(true);
            this.webView.getSettings().setDomStorageEnabled(true);
            this.webView.setWebChromeClient(new WebChromeClient());
            this.webView.setWebViewClient(new TerminateUrlViewClient());
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Reads the raw page line by line and restores the "\n" that readLine strips. An
            // IOException leaves the page unloaded.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.terminate)));
            StringBuilder sb = new StringBuilder();
            while (true) {
                String line = bufferedReader.readLine();
                if (line != null) {
                    sb.append(line);
                    sb.append("\n");
                } else {
                    break;
                }
            }
            bufferedReader.close();
            // The "[css]" placeholder becomes a style block using colours from
            // DataManager.getColorHex, and the URL placeholder becomes the fixed edition URL. A
            // null base URL loads the page as about:blank.
            this.webView.loadDataWithBaseURL(null, sb.toString().replace("[css]", "* {-webkit-tap-highlight-color:rgba(0,0,0,0.3)}a {color:#" + DataManager.getColorHex(R.color.colorPrimary, this) + "}html {background-color:#" + DataManager.getColorHex(R.color.colorStandard, this) + "}body {margin:10 16 0 16;color:#" + DataManager.getColorHex(R.color.colorText, this) + ";font-family:'sans-serif';font-size:12pt;line-height:140%;word-wrap:break-word;}.button {background-color:#" + DataManager.getColorHex(R.color.colorPrimary, this) + ";border: none;color: white;padding: 8px 16px;text-align: center;text-decoration: none;display: inline-block;font-family:'sans-serif';font-size: 16px;border-radius: 2.5px;box-shadow: 0 8px 16px 0 rgba(0,0,0,0.2), 0 2px 6px 0 rgba(0,0,0,0.19);}.center {text-align:center;}").replace("[url_ikiosek]", "https://www.ikiosek.cz/vydani/vydani/5e678e48ea7eab1326d2701f-reflex"), "text/html", "utf-8", null);
        } catch (IOException e) {
        }
        // Called last, once webView is set.
        applyInsets(findViewById(R.id.container));
    }

    @Override // android.app.Activity
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            // The WebView is paused together with the activity.
            webView.onPause();
        }
    }

    @Override // android.app.Activity
    protected void onRestart() {
        super.onRestart();
        if (webView != null) {
            // After a stop, the WebView is resumed here and then again in onResume.
            webView.onResume();
        }
    }

    @Override // androidx.fragment.app.FragmentActivity
    protected void onResume() {
        super.onResume();
        // Resumes the WebView paused in onPause, also when the screen was paused but not stopped.
        if (webView != null) {
            webView.onResume();
        }
        // Tracked on every resume.
        Analytics.trackPage("Terminate", this);
    }
}
