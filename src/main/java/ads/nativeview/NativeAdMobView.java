/*
 * Shows one Google Mobile Ads native ad inside a frame, using either a supplied view or an
 * inflated layout, and releases the ad when the lifecycle ends. The Builder checks its settings
 * and passes them to the constructor. The constructor attaches the layout, finds the NativeAdView
 * in it, and looks up the title, image, media and container views by id. loadAd() sends a request
 * with the custom targeting pairs. A loaded ad goes through setNativeAd(), which fills and
 * registers the views, while a failure clears the ad and may retry. onDestroy() detaches the frame
 * and sets the destroyed flag, which later loads and retries check.
 */
package ads.nativeview;

import app.cnc.ScreenUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A FrameLayout that can embed the native ad view and destroy it when the lifecycle is destroyed.
 */
public class NativeAdMobView extends FrameLayout implements LifecycleObserver
{
    /**
     * Number of extra requests allowed after a failed load, taken from the Builder, where it
     * defaults to 0.
     */
    private final int maxRetries;

    private final String adUnitId;
    private NativeAd nativeAd = null;
    private NativeAdListener listener;
    private boolean destroyed = false;
    /**
     * Raw map of targeting keys to values; when a request is built, each key and value is used as
     * a String.
     */
    private final Map customParams;

    /**
     * Each asset view below may be missing from the layout, and every step that uses one checks it
     * for null first.
     */
    @Nullable
    private final MediaView mediaView;
    @Nullable
    private final TextView titleView;
    @Nullable
    private final ImageView imageView;
    @Nullable
    private final View mediaContainer;
    @NonNull
    private final View layoutView;
    @NonNull
    private final NativeAdView nativeAdView;

    protected NativeAdMobView( Builder builder )
    {
        super( builder.context );

        adUnitId = builder.adUnitId;
        customParams = builder.customParams;

        listener = builder.listener;
        maxRetries = builder.maxRetries;

        // A supplied view takes precedence over layoutId; inflating with attachToRoot false uses
        // this frame only to create the layout params.
        View tempLayoutView;
        if( builder.layout != null )
        {
            tempLayoutView = builder.layout;
        }
        else
        {
            tempLayoutView = LayoutInflater.from( builder.context ).inflate( builder.layoutId, this, false );
        }

        // add layout view if necessary
        if( tempLayoutView.getParent() == null )
        {
            // A supplied view that already has a parent stays where it is and is not added to this
            // frame.
            addView( tempLayoutView );
        }

        // find the NativeAdView instance
        NativeAdView tempNativeAdView = null;
        // The layout may itself be the NativeAdView or may contain one; only the first match
        // returned by ScreenUtils.findChildrenOfType is used.
        if( tempLayoutView instanceof NativeAdView )
        {
            tempNativeAdView = (NativeAdView)tempLayoutView;
        }
        else if( tempLayoutView instanceof ViewGroup )
        {
            ViewGroup v = (ViewGroup)tempLayoutView;
            List result = ScreenUtils.findChildrenOfType( v, NativeAdView.class );
            if( !result.isEmpty() )
            {
                tempNativeAdView = (NativeAdView)result.get( 0 );
            }
        }
        if( tempNativeAdView == null )
        {
            // fail() throws a NullPointerException, so construction stops here and nativeAdView is
            // never assigned null.
            builder.fail( "NativeAdMobView: NativeAdView is null!" );
        }

        layoutView = tempLayoutView;

        // find views
        titleView = layoutView.findViewById( builder.titleId );
        imageView = layoutView.findViewById( builder.imageId );
        mediaView = layoutView.findViewById( builder.mediaId );
        mediaContainer = layoutView.findViewById( builder.containerId );

        // CENTER_CROP fills the media area and may crop the image edges; setNativeAd() registers
        // the MediaView again on every load.
        if( mediaView != null )
        {
            mediaView.setImageScaleType( ImageView.ScaleType.CENTER_CROP );
            tempNativeAdView.setMediaView( mediaView );
        }

        // see setNativeAd(), onDestroy()
        nativeAdView = tempNativeAdView;

        // note:
        // do not add ads here
    }

    private void setNativeAd( NativeAd nativeAd )
    {
        // A load that ends after onDestroy() releases its ad at once.
        if( destroyed && nativeAd != null )
        {
            nativeAd.destroy();
            return;
        }
        // Stored even when null so onDestroy() only releases the ad currently shown; the previous
        // ad is released when a new one or a failed load replaces it.
        if( this.nativeAd != null && this.nativeAd != nativeAd )
        {
            this.nativeAd.destroy();
        }
        this.nativeAd = nativeAd;
        if( nativeAd != null )
        {
            if( titleView != null )
            {
                titleView.setText( nativeAd.getHeadline() );
            }

            final List<NativeAd.Image> images = nativeAd.getImages();
            Drawable drawable = images.isEmpty() ? null : images.get( 0 ).getDrawable();

            // scale the container height to the image aspect ratio
            if( mediaContainer != null && drawable != null )
            {
                // Example: a container measured 400 px wide with a 300x150 image gets a height of
                // 400*150/300 = 200. Before the first layout pass the measured width is 0, so the
                // height is left unchanged.
                final int containerWidth = mediaContainer.getMeasuredWidth();
                if( containerWidth > 0 && drawable.getIntrinsicHeight() > 0 )
                {
                    mediaContainer.getLayoutParams().height = (containerWidth * drawable.getIntrinsicHeight()) / drawable.getIntrinsicWidth();
                }
            }

            if( imageView != null )
            {
                imageView.setImageDrawable( drawable );
            }

            // The asset views are registered before the ad is attached, so the ad tracks clicks
            // and impressions on them, and the listener is told last, once the views show the ad.
            nativeAdView.setImageView( imageView );
            nativeAdView.setHeadlineView( titleView );
            nativeAdView.setMediaView( mediaView );
            nativeAdView.setNativeAd( nativeAd );

            if( listener != null )
            {
                listener.onAdLoaded( adUnitId );
            }
        }
    }

    public void loadAd()
    {
        loadAdWithRetry( 0 );
    }

    public void loadAdWithRetry( final int retryCount )
    {
        // Video ads start muted, and the AdChoices icon is placed in the bottom-right corner.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted( true ).build();

        final NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder()
            .setAdChoicesPlacement( NativeAdOptions.ADCHOICES_BOTTOM_RIGHT )
            .setVideoOptions( videoOptions )
            .build();

        // Each call builds a new AdLoader; forNativeAd sends a loaded ad to setNativeAd, and the
        // AdListener handles failures.
        AdLoader loader = new AdLoader.Builder( getContext(), adUnitId )
            .forNativeAd( this::setNativeAd )
            .withNativeAdOptions( nativeAdOptions )
            .withAdListener( new AdListener()
            {
                @Override
                public void onAdFailedToLoad( LoadAdError adError )
                {
                    // Clearing first releases any ad still shown before the listener hears of the
                    // failure.
                    NativeAdMobView.this.setNativeAd( null );
                    if( NativeAdMobView.this.listener != null )
                    {
                        NativeAdMobView.this.listener.onAdFailedToLoad( NativeAdMobView.this.adUnitId, adError );
                    }
                    // retryCount starts at 0 from loadAd(), so up to maxRetries extra requests
                    // follow the first one, none after onDestroy(); with the default of 0 there
                    // is no retry.
                    if( retryCount < NativeAdMobView.this.maxRetries && !NativeAdMobView.this.destroyed )
                    {
                        // A retry calls this method again with the count raised by one, so a
                        // maxRetries of 2 allows at most three requests in all.
                        loadAdWithRetry( retryCount + 1 );
                    }
                }
            } )
            .build();

        // setup custom parameters
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        if( customParams != null )
        {
            //noinspection unchecked
            for( Map.Entry<String, String> entry : (Set<Map.Entry>)customParams.entrySet() )
            {
                builder.addCustomTargeting( entry.getKey(), entry.getValue() );
            }
        }

        // onLoadStarted is reported only after the request has been handed to the loader.
        loader.loadAd( builder.build() );

        if( listener != null )
        {
            listener.onLoadStarted( adUnitId );
        }
    }

    /**
     * Callbacks carry the ad unit id; onAdLoaded fires once the views show the ad, and
     * onAdFailedToLoad fires after the shown ad is cleared.
     */
    public interface NativeAdListener
    {
        void onLoadStarted( String adUnitId );

        void onAdLoaded( String adUnitId );

        void onAdFailedToLoad( String adUnitId, LoadAdError error );
    }

    @Nullable
    public ImageView getImageView()
    {
        return imageView;
    }

    @NonNull
    public View getLayoutView()
    {
        return layoutView;
    }

    @Nullable
    public MediaView getMediaView()
    {
        return mediaView;
    }

    @Nullable
    public TextView getTitleView()
    {
        return titleView;
    }

    @OnLifecycleEvent( Lifecycle.Event.ON_DESTROY )
    public void onDestroy()
    {
        // Removing the frame from its parent takes the ad off screen. Clearing listener stops
        // later callbacks, and setting destroyed makes a late load release its ad at once and
        // stops retries.
        ViewGroup parent = (ViewGroup)getParent();
        if( parent != null )
        {
            parent.removeView( this );
        }
        listener = null;
        destroyed = true;

        // Both the NativeAdView and the stored ad are released; nativeAd is then cleared so a
        // later call does not destroy it again.
        nativeAdView.destroy();
        if( nativeAd != null )
        {
            nativeAd.destroy();
        }
        nativeAd = null;
    }

    /**
     * Collects the settings for NativeAdMobView; build() checks them before the constructor reads
     * the fields directly.
     */
    public static class Builder
    {
        @Nullable
        private String adUnitId;
        @Nullable
        private Map customParams;
        @Nullable
        private View layout;
        private int layoutId, titleId, imageId, mediaId, containerId;
        @Nullable
        private NativeAdListener listener;
        private int maxRetries = 0;
        private final Context context;

        public Builder( @NonNull Context context )
        {
            this.context = context;
        }

        /**
         * Every failed check, in build() and in the constructor, is reported as a
         * NullPointerException with its message.
         */
        private void fail( String message )
        {
            throw new NullPointerException( message );
        }

        /**
         * A layout is required either as a View or as a resource id, and at least one of imageId
         * and mediaId must be set; the first failed check throws.
         */
        public NativeAdMobView build()
        {
            if( context == null )
            {
                fail( "NativeAdMobView.Builder error: context not defined!" );
            }
            if( layout == null && layoutId == 0 )
            {
                fail( "NativeAdMobView.Builder error: layout not defined!" );
            }
            if( imageId == 0 && mediaId == 0 )
            {
                fail( "NativeAdMobView.Builder error: image id and media id not defined!" );
            }
            if( TextUtils.isEmpty( adUnitId ) )
            {
                fail( "NativeAdMobView.Builder error: ad unit id not defined!" );
            }

            return new NativeAdMobView( this );
        }

        public Builder setAdUnitId( @NonNull String value )
        {
            adUnitId = value;
            return this;
        }

        /**
         * Custom parameters are a way of passing extra information with an ad request.
         */
        public Builder setCustomParams( @Nullable Map value )
        {
            // The map is stored as given and read each time a request is built, so later changes
            // to it apply to later loads.
            customParams = value;
            return this;
        }

        public Builder setListener( @Nullable NativeAdListener value )
        {
            listener = value;
            return this;
        }

        public Builder setImageId( int value )
        {
            imageId = value;
            return this;
        }

        public Builder setLayout( @Nullable View value )
        {
            // A view given here is used instead of layoutId.
            layout = value;
            return this;
        }

        public Builder setTitleId( int value )
        {
            titleId = value;
            return this;
        }
    }
}
