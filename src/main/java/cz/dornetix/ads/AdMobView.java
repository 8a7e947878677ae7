/*
 * Builds a banner slot: an AdManagerAdView centred over a coloured placeholder inside a
 * fixed-height frame, with a small text label under the ad's bottom right corner. The Builder
 * validates the settings, and the constructor sizes the frame from the largest requested ad size
 * and can request the first ad straight away. AdLoadListener receives the SDK results, hides the
 * placeholder and re-aligns the label to the size that was served. With auto refresh on, it chains
 * the next timed reload through tryLoadAd and scheduleRefresh. The loading, adLoaded, attached and
 * paused flags are shared by these paths, and the timer task posts its work back to the main
 * thread before it reads them.
 */
package cz.dornetix.ads;

import app.cnc.ScreenUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import cz.dornetix.reflex.R;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AdMobView extends LinearLayout implements LifecycleObserver {

    private final boolean autoRefresh;

    /**
     * onAdRequested follows every loadAd call, and onAdLoading fires when a refresh is armed, a
     * full interval before its request. onAdLoaded and onAdFailedToLoad relay the SDK result
     * together with the ad unit id.
     */
    public interface AdStateListener {

        void onAdLoading(String adUnitId, AdSize adSize);
        void onAdRequested(String adUnitId);
        void onAdFailedToLoad(String adUnitId, LoadAdError error);
        void onAdLoaded(String adUnitId, AdSize adSize);
    }

    public static class Builder {

        private final Context context;
        private AdSize adSize;
        private AdSize extraAdSize;
        private AdSize[] adSizes;
        private String adUnitId;
        /**
         * The three color fields hold color resource ids, which the view's constructor resolves
         * with ContextCompat.getColor.
         */
        private int labelTextColor;
        private boolean labelVisible;
        private int backgroundColor;
        private int placeholderColor;
        private int margin;
        private boolean autoRefresh;
        /**
         * Milliseconds between a successful load and the next refresh request.
         */
        private long refreshInterval;
        private boolean autoLoad;
        private Map customParams;
        private AdStateListener listener;

        public Builder(Context context) {

            placeholderColor = android.R.color.transparent;
            backgroundColor = android.R.color.transparent;
            labelTextColor = R.color.ad_label;
            labelVisible = true;
            autoRefresh = false;
            // 60000 ms, so a refresh would run one minute after each load.
            refreshInterval = 60000;
            autoLoad = false;
            this.context = context;
            margin = (int)this.context.getResources().getDimension(R.dimen.ad_margin);
        }

        /**
         * Every validation failure throws, so build() stops at the first missing setting and
         * returns nothing.
         */
        private void reportError(String error) {

            throw new IllegalArgumentException(error);
        }

        /**
         * Changes only the placeholder's width and height and the width used to place the label.
         * The frame height and the sizes requested from the SDK stay as given by setAdSizes or
         * setDefaultAdSize.
         */
        public Builder setExtraAdSize(AdSize maxAdSize) {

            extraAdSize = maxAdSize;
            return this;
        }

        /**
         * Needs an ad unit id that is neither null nor empty, and either a default size or a
         * non-empty size array. Any gap throws IllegalArgumentException.
         */
        public AdMobView build() {

            if (context == null) {

                reportError("AdMobView.Builder error: context not defined!");
            }
            if (adSize == null && (adSizes == null || adSizes.length == 0)) {

                reportError("AdMobView.Builder error: ad size not defined!");
            }
            if (TextUtils.isEmpty(adUnitId)) {

                reportError("AdMobView.Builder error: ad unit id not defined!");
            }
            return new AdMobView(this);
        }

        /**
         * The single size used when no array is set with setAdSizes.
         */
        public Builder setDefaultAdSize(AdSize adSize) {

            this.adSize = adSize;
            return this;
        }

        /**
         * Takes a color resource id for the frame behind the ad.
         */
        public Builder setBackgroundColorRes(int backgroundColor) {

            this.backgroundColor = backgroundColor;
            return this;
        }

        /**
         * Also a color resource id, not a color value.
         */
        public Builder setLabelColor(int labelColor) {

            this.labelTextColor = labelColor;
            return this;
        }

        public Builder setLabelVisible(boolean labelVisible) {

            this.labelVisible = labelVisible;
            return this;
        }

        /**
         * When set, the ad may be served in any of these sizes, and the frame takes the tallest of
         * them.
         */
        public Builder setAdSizes(AdSize[] adSizes) {

            this.adSizes = adSizes;
            return this;
        }

        public Builder setAdUnitId(String adUnitId) {

            this.adUnitId = adUnitId;
            return this;
        }

        /**
         * loadAd reads keys and values as strings through an unchecked cast, so entries of other
         * types fail with ClassCastException when a request is built.
         */
        public Builder setCustomParams(Map customParams) {

            this.customParams = customParams;
            return this;
        }

        public Builder setListener(AdStateListener listener) {

            this.listener = listener;
            return this;
        }

        public Builder setAutoLoad(boolean autoLoad) {

            this.autoLoad = autoLoad;
            return this;
        }

        /**
         * A color resource id resolved in the constructor. The view's own setPlaceholderColor
         * takes a color value instead.
         */
        public Builder setPlaceholderColor(int placeholderColor) {

            this.placeholderColor = placeholderColor;
            return this;
        }
    }

    /**
     * While autoRefresh is false, tryLoadAd and scheduleRefresh do nothing, so an ad stays until
     * loadAd is called again.
     */
    private final long refreshIntervalMs;
    private final FrameLayout container;
    private final View placeholder;
    private final TextView label;
    private AdStateListener listener;
    private final AdManagerAdView adView;
    /**
     * True only after a successful load; a failure or showPlaceholder clears it. It gates
     * loadAdIfNeeded and the refresh cycle.
     */
    private boolean adLoaded = false;
    private boolean attached = false;
    /**
     * True from the moment a refresh is armed until the next load succeeds or fails. The timer
     * task checks it before loading.
     */
    private boolean loading = false;
    private boolean paused;
    private TimerTask refreshTask;
    /**
     * A java.util.Timer starts its own thread when created. onDestroy cancels it and sets the
     * field to null, after which scheduleRefresh schedules nothing.
     */
    private Timer refreshTimer = new Timer();
    private Map customParams;
    private long lastLoadTime;

    protected AdMobView(Builder builder) {

        super(builder.context);

        autoRefresh = builder.autoRefresh;
        refreshIntervalMs = builder.refreshInterval;
        listener = builder.listener;
        customParams = builder.customParams;

        // Neither this layout's children nor the ad view can take focus.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        final Context context = getContext();
        // A lone default size becomes a one-element array, so the loop and setAdSizes below handle
        // both cases alike. This writes into the builder.
        if (builder.adSizes == null) {

            builder.adSizes = new AdSize[]{ builder.adSize };
        }
        AdSize[] adSizes = builder.adSizes;
        int width = 0;
        int height = 0;
        // Width and height are maximised separately, so the result may match no single size. At
        // density 3, sizes 320x50 and 300x250 give 960 by 750 px.
        for (AdSize adSize : adSizes) {

            width = Math.max(width, adSize.getWidthInPixels(context));
            height = Math.max(height, adSize.getHeightInPixels(context));
        }

        // The container keeps the tallest ad size; only the placeholder follows the extra size
        int placeholderHeight = height;
        if (builder.extraAdSize != null) {

            width = builder.extraAdSize.getWidthInPixels(context);
            placeholderHeight = builder.extraAdSize.getHeightInPixels(context);
        }

        // Width fills the parent and height wraps the frame plus the label. The top and bottom
        // margins come from the builder.
        MarginLayoutParams marginParams = new MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
             ViewGroup.LayoutParams.WRAP_CONTENT
        );
        marginParams.bottomMargin = builder.margin;
        marginParams.topMargin = builder.margin;
        setLayoutParams(marginParams);
        setOrientation(LinearLayout.VERTICAL);

        container = new FrameLayout(context);
        // The frame's height is fixed to the tallest size, so the layout does not jump when a
        // smaller ad is served.
        container.setLayoutParams(new LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height
        ));
        container.setBackgroundColor(
            ContextCompat.getColor(
                context,
                builder.backgroundColor
            )
        );
        addView(container);

        FrameLayout.LayoutParams placeholderParams = new FrameLayout.LayoutParams(
            width,
            placeholderHeight
        );
        placeholderParams.gravity = Gravity.CENTER;
        placeholder = new View(getContext());
        placeholder.setLayoutParams(placeholderParams);
        placeholder.setBackgroundColor(
            ContextCompat.getColor(
                context,
                builder.placeholderColor
            )
        );
        // Added before the ad view, so the FrameLayout draws the ad view on top of it.
        container.addView(placeholder);

        adView = new AdManagerAdView(context);
        adView.setAdSizes(builder.adSizes);
        adView.setAdUnitId(builder.adUnitId);
        adView.setAdListener(new AdLoadListener());
        // Hides the ad view and everything inside it from accessibility services.
        adView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        container.addView(adView);

        // The label sits in the outer layout below the frame, at its end side. positionLabel then
        // shifts it with translations, which move it without changing the layout.
        LayoutParams labelParams = new LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        labelParams.gravity = Gravity.END | Gravity.BOTTOM;
        label = new TextView(context);
        label.setLayoutParams(labelParams);
        label.setTextSize(12);
        label.setText(R.string.ad_label);
        label.setTextColor(
            ContextCompat.getColor(
                context,
                builder.labelTextColor
            )
        );
        addView(label);

        // Deferred with post so that the frame may already have a measured width when the label is
        // placed.
        postLabelLayout(width, placeholderHeight);
        label.setVisibility(
            builder.labelVisible ? View.VISIBLE : View.GONE
        );

        // Requests an ad at once. Otherwise the first request waits for a call to loadAd or
        // loadAdIfNeeded.
        if (builder.autoLoad) {

            loadAdIfNeeded();
        }
    }

    private void postLabelLayout(int width, int height) {

        label.post(() -> layoutLabel(width, height));
    }

    // Aligns the label with the bottom right corner of the ad
    private void positionLabel(int width, int height, int containerWidth) {

        // The ad is centred, so its right edge sits (containerWidth - width) / 2 left of the
        // container's edge. A 1080 px container and a 960 px ad give a 60 px shift.
        float rightOffset = (float)(containerWidth - width) / 2;
        label.setTranslationX(-rightOffset);
        // The ad is also centred vertically, so the gap below it is half the spare frame height;
        // subtracting 4 dp leaves the label's top just below the ad. A 750 px frame, a 150 px ad
        // and density 3 give 300 - 12 = 288 px, so the label moves 288 px up. The density comes
        // from Resources.getSystem(), not from this view's context.
        float bottomOffset = ((float)(container.getLayoutParams().height - height) / 2) - ((float)(4 * Resources.getSystem().getDisplayMetrics().density));
        // A frame no taller than the ad plus 4 dp gives a negative offset. Clamping it to 0 keeps
        // the label from being pushed further down.
        if (bottomOffset < 0) {
            bottomOffset = 0;
        }
        label.setTranslationY(-bottomOffset);
    }

    private void layoutLabel(int width, int height) {

        // Before the first layout pass the frame's width is 0, so the screen width from
        // ScreenUtils is used instead.
        if (container.getWidth() > 0) {
            positionLabel(width, height, container.getWidth());
        }
        else {
            positionLabel(width, height, ScreenUtils.getScreenWidth(getContext()));
        }
    }

    /**
     * Only starts a refresh cycle with auto refresh on, after an ad has loaded, while the view is
     * attached and not paused. The loading flag keeps a second cycle from starting while one is
     * pending. The request itself is made later by the refresh task.
     */
    private void tryLoadAd() {

        if (!loading) {

            if (adLoaded) {

                if (autoRefresh && attached && !paused) {

                    loading = true;
                    if (listener != null) {

                        listener.onAdLoading(adView.getAdUnitId(), adView.getAdSize());
                    }
                    scheduleRefresh();
                }
            }
        }
    }

    private void scheduleRefresh() {

        if (autoRefresh) {

            // Cancels any earlier task, so at most one refresh is pending.
            if (refreshTask != null) {

                refreshTask.cancel();
                refreshTask = null;
            }
            refreshTask = new TimerTask() {

                @Override
                public void run() {

                    // TimerTask.run is called on the timer's thread. Posting to the main looper
                    // makes the flag check and loadAd run on the main thread.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(() -> {

                        // If the pending load has already ended, because onAdLoaded or
                        // onAdFailedToLoad reset loading, the task does nothing.
                        if (loading) {

                            loadAd();
                        }
                    });
                }
            };
            if (refreshTimer != null) {

                // One-shot: the next cycle is armed only by the following onAdLoaded.
                refreshTimer.schedule(refreshTask, refreshIntervalMs);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();

        // Re-attaching resumes the refresh chain when an ad is already loaded and no refresh is
        // pending.
        attached = true;
        tryLoadAd();
    }

    /**
     * This and the other two annotated lifecycle methods run only if the view is registered as an
     * observer of a Lifecycle.
     */
    @OnLifecycleEvent(value =  Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {

        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {

            parent.removeView(this);
        }
        removeAllViews();

        // The listener is cleared first, so SDK callbacks that arrive during teardown reach no
        // one.
        listener = null;
        if (refreshTask != null) {

            refreshTask.cancel();
            refreshTask = null;
        }
        // Cancelling stops the timer's thread, and the null field keeps any later scheduleRefresh
        // from scheduling.
        if (refreshTimer != null) {

            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
        adView.destroy();
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        // Stops new refresh cycles, but leaves a task that is already scheduled in place.
        attached = false;
    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_PAUSE)
    public void onPause() {

        adView.pause();
        // tryLoadAd will not arm a refresh while this is set. onResume clears it and tries again.
        paused = true;
    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_RESUME)
    public void onResume() {

        adView.resume();
        paused = false;
        tryLoadAd();
    }

    public boolean isAdLoaded() {

        return adLoaded;
    }

    public void setCustomParams(Map<String, String> customParams) {

        // Used from the next loadAd on; the ad on screen is not reloaded.
        this.customParams = customParams;
    }

    public void setMargin(int margin) {

        // Relies on the layout params being MarginLayoutParams, as the constructor sets them.
        MarginLayoutParams params = (MarginLayoutParams)getLayoutParams();
        params.bottomMargin = margin;
        params.topMargin = margin;
        setLayoutParams(params);
    }

    public void setPlaceholderColor(int color) {

        // Takes a color value, not a resource id as the Builder does.
        placeholder.setBackgroundColor(color);
    }

    /**
     * Starts a request whatever the flags say. Each customParams entry becomes one custom
     * targeting key with its value, and the listener hears onAdRequested once the request is
     * handed to the SDK.
     */
    public void loadAd() {

        lastLoadTime = System.currentTimeMillis();
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        if (customParams != null) {

            //noinspection unchecked
            for (Map.Entry<String, String> entry : ((Map<String, String>) customParams).entrySet()) {

                builder.addCustomTargeting(entry.getKey(), entry.getValue());
            }
        }
        adView.loadAd(builder.build());
        if (listener != null) {

            listener.onAdRequested(adView.getAdUnitId());
        }
    }

    /**
     * Skips the request when an ad is shown or the SDK reports one in progress, so repeated calls
     * do not stack requests.
     */
    public void loadAdIfNeeded() {

        if (!adLoaded && !adView.isLoading()) {

            loadAd();
        }
    }

    /**
     * Clearing adLoaded makes the next loadAdIfNeeded call request again, and it keeps tryLoadAd
     * from arming a refresh.
     */
    public void showPlaceholder() {

        placeholder.setVisibility(View.VISIBLE);
        adLoaded = false;
    }

    private class AdLoadListener extends AdListener {

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {

            super.onAdFailedToLoad(loadAdError);

            // Clearing both flags ends the refresh chain: no task is armed here, and with adLoaded
            // false tryLoadAd will not arm one. Only a direct loadAd or loadAdIfNeeded starts
            // loading again.
            loading = false;
            adLoaded = false;
            if (listener != null) {

                listener.onAdFailedToLoad(adView.getAdUnitId(), loadAdError);
            }
        }

        @Override
        public void onAdClicked() {

            super.onAdClicked();
        }

        @Override
        public void onAdOpened() {

            super.onAdOpened();
        }

        @Override
        public void onAdLoaded() {

            super.onAdLoaded();

            loading = false;
            adLoaded = true;
            placeholder.setVisibility(View.GONE);

            // The served ad can have any one of the requested sizes, so the label is re-aligned to
            // the size actually used.
            int width = adView.getAdSize().getWidthInPixels(getContext());
            int height = adView.getAdSize().getHeightInPixels(getContext());
            AdMobView.this.postLabelLayout(width, height);

            if (listener != null) {

                listener.onAdLoaded(adView.getAdUnitId(), adView.getAdSize());
            }

            // Runs last, after loading has been cleared, so its guard passes and the next refresh
            // can be armed.
            AdMobView.this.tryLoadAd();
        }
    }
}
