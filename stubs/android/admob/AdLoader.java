// Stand-in for Google Mobile Ads (not served by any registry) under the shortened names the code calls.
package admob;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import admanager.RequestExtras;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/**
 * Native ad loader (gms AdLoader): b(request) stands for loadAd. No ad is served: every request
 * ends in onAdFailedToLoad with no fill, on the main thread.
 */
public final class AdLoader {
    private final AdListener listener;

    private AdLoader(AdListener listener) {
        this.listener = listener;
    }

    public void b(RequestExtras request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL));
        });
    }

    /** AdLoader.Builder: b = forNativeAd, d = withNativeAdOptions, c = withAdListener, a = build. */
    public static final class AdLoaderBuilder {
        private AdListener listener;

        public AdLoaderBuilder(Context context, String adUnitId) {}

        public AdLoaderBuilder b(NativeAd.OnNativeAdLoadedListener onNativeAdLoaded) {
            return this;
        }

        public AdLoaderBuilder d(NativeAdOptions options) {
            return this;
        }

        public AdLoaderBuilder c(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader a() {
            return new AdLoader(listener);
        }
    }
}
