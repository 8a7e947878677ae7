/*
 * Plays an embedded YouTube video in a full-screen WebView; the video id comes from the "vid"
 * intent extra. onCreate loads an HTML page holding the embed iframe, or shows the error view with
 * a retry button when offline. The WebView client reveals the player once the page finishes and
 * switches to the error view when the main page fails. A synthetic tap is sent to the player after
 * the page loads and again on each resume once loaded, gated by the resumed and pageLoaded flags.
 * The screen is kept on only while the activity is resumed.
 */
package app.player;

import app.cnc.FragmentVisibility;
import app.cnc.ScreenUtils;
import cz.dornetix.reflex.R;
import app.ui.ViewHighlighter;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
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

public abstract class VideoPlayerActivity extends AppCompatActivity implements FragmentVisibility.VisibilityListener {

    /**
     * True between onResume and onPause; simulateTap does nothing outside that window, including
     * taps posted earlier that run late.
     */
    private boolean resumed = false;
    /**
     * Set when the first finished page is handled and not reset afterwards; it lets onResume
     * re-send the tap only when a player page exists.
     */
    private boolean pageLoaded = false;
    private WebView webView;
    private View loadingView;
    private ProgressBar progressBar;

    /**
     * Kept from the intent so the retry button can reload the same video.
     */
    private String videoId;

    /**
     * Sends a DOWN then an UP event at x=1 and mid-height, for example y=960 on a 1920-pixel-tall
     * screen, straight to the WebView. Both events share one down time, with the event time 100 ms
     * later.
     */
    private void simulateTap() {
        if (resumed && ScreenUtils.isInteractive(this)) {
            int screenY = ScreenUtils.getScreenHeight(this) / 2; // vertical middle of the screen
            final long downTime = SystemClock.uptimeMillis();
            final long eventTime = SystemClock.uptimeMillis() + 100;
            MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 1, screenY, 0);
            webView.dispatchTouchEvent(motionEvent);
            motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 1, screenY, 0);
            webView.dispatchTouchEvent(motionEvent);
        }
    }

    /**
     * Callers use (false, true) while loading, (true, false) on error and (false, false) once the
     * player is shown.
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

    /**
     * Retries with the id saved in onCreate without rechecking connectivity; a failure shows the
     * error view again through onReceivedError.
     */
    private void onRetryClicked(View view) {
        setLoadingState(false, true);
        loadVideo(videoId);
    }

    /**
     * The id is percent-encoded before it replaces the [video_id] token, so characters such as &
     * or / cannot change the embed path or query. loadData takes the markup as text, with no base
     * URL.
     */
    protected void loadVideo(String videoID) {
        setLoadingState(false, true);
        String html = "" +
                "    <!DOCTYPE html>\n" +
                "        <html>\n" +
                "        <head>" +
                "            <style type=\"text/css\">" +
                "                .ytWrapper {" +
                "                    width:100%;" +
                "                    height:99vh;" +
                "                    display:block;" +
                "                    gravity:center;" +
                "                }" +
                "                    iframe { border: 0; }" +
                "                    body {" +
                "                    margin:0;" +
                "                    background-color:black;" +
                "                }" +
                "            </style>" +
                "        </head>" +
                "        <body>\n" +
                "            <div class=\"ytWrapper\">" +
                "                <iframe id=\"player\" type=\"text/html\" width=\"100%\" height=\"100%\"\n" +
                "                src=\"https://www.youtube.com/embed/[video_id]?autoplay=1&playsinline=1&fs=0&rel=0\"\n" +
                "                frameborder=\"0\"></iframe>" +
                "            </div>" +
                "        </body>\n" +
                "    </html>\n";
        html = html.replace("[video_id]", Uri.encode(videoID));
        webView.loadData(html, "text/html", "utf-8");
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().getDecorView();
        super.onCreate(savedInstanceState);

        videoId = getIntent().getStringExtra("vid");

        // A missing or empty id ends the activity before the layout is set, so the view fields
        // stay null; the later lifecycle methods check webView for this case.
        if(TextUtils.isEmpty(videoId)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_web_video);

        webView = findViewById(R.id.webView);
        loadingView = findViewById(R.id.loadingView);
        progressBar = findViewById(R.id.progressBar);
        webView.getSettings().setAllowFileAccess(true);
        // JavaScript and DOM storage are enabled for the embedded player page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are accepted for this WebView, including third-party ones, so the iframe, which
        // is from another origin than the loaded markup, can use them.
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);



        webView.setWebViewClient(new PlayerWebViewClient());
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Focus, long press and the scrollbar are turned off; the long-click listener returns true
        // to consume the press, so no context menu or text selection appears.
        webView.setFocusable(false);
        webView.setFocusableInTouchMode(false);
        webView.setLongClickable(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOnLongClickListener(view -> true );

        // When offline the error view is shown with no spinner; when online loadVideo itself sets
        // the spinner.
        if(FragmentVisibility.isOnline(this)) {
            loadVideo(videoId);
        } else {
            setLoadingState(true, false);
        }

        // The retry button sits inside loadingView, so it is reachable only while the error view
        // is shown.
        loadingView.findViewById(R.id.retryButton).setOnClickListener(this::onRetryClicked);
    }

    @Override
    protected void onDestroy() {
        // Loading a blank page before destroy stops the video; nulling the field makes any later
        // lifecycle call skip its WebView block.
        super.onDestroy();
        if(webView != null) {
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
    }

    @Override
    protected void onPause() {
        // Clearing resumed here turns any posted simulateTap into a no-op; the listener is removed
        // so no visibility callbacks arrive while paused.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
        resumed = false;
        FragmentVisibility.getInstance(this).removeListener(this);
        if(webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Low-profile mode dims the system bars during playback.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        super.onResume();
        resumed = true;
        if(webView != null) {
            webView.onResume();
            // A tap is queued only after a page has loaded once; post runs it on the UI queue
            // after onResume returns.
            if(pageLoaded) {
                webView.post(this::simulateTap);
            }
        }
        FragmentVisibility.getInstance(this).addListener(this);
    }

    /**
     * Drives the loading UI from page events and keeps all navigation out of the WebView.
     */
    private class PlayerWebViewClient extends WebViewClient {
        /**
         * Hides the spinner and the error view, shows the WebView and passes it to
         * ViewHighlighter.highlight.
         */
        private void revealPlayer(WebView view) {
            setLoadingState(false, false);
            view.setVisibility(View.VISIBLE);
            ViewHighlighter.highlight(view);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Acts only while the WebView is still hidden and the network is up, so after
            // revealPlayer shows it later finishes are ignored. The tap happens at once and the
            // player appears 450 ms later; when offline at this point the spinner stays.
            if (view.getVisibility() != View.VISIBLE && ScreenUtils.isNetworkAvailable(VideoPlayerActivity.this)) {
                pageLoaded = true;
                simulateTap();
                view.postDelayed(() -> revealPlayer(view), 450L);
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

        /**
         * Each navigation reaching this callback is handed to ScreenUtils.openExternally;
         * returning true keeps the WebView on the player page.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            ScreenUtils.openExternally(request.getUrl(), VideoPlayerActivity.this);
            return true;
        }
    }

}
