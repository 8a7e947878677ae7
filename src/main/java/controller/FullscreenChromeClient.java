package controller;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

/**
 * Chrome client of the screen's web views: a video a page shows full screen is placed into the
 * content frame over the list while hiddenView is gone; back (handleBack or the system back)
 * leaves the full-screen view first.
 */
public class FullscreenChromeClient extends WebChromeClient {

    public interface EnabledListener {
        void onEnabledChanged(boolean enabled);
    }

    private final ViewGroup contentFrame;
    private final View hiddenView;
    private View customView;
    private CustomViewCallback customViewCallback;
    private EnabledListener enabledListener;
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            handleBack();
        }
    };

    private FullscreenChromeClient(ViewGroup contentFrame, View hiddenView, Activity activity) {
        this.contentFrame = contentFrame;
        this.hiddenView = hiddenView;
        if (activity instanceof ComponentActivity) {
            ((ComponentActivity) activity).getOnBackPressedDispatcher().addCallback((ComponentActivity) activity, backCallback);
        }
    }

    public static FullscreenChromeClient create(ViewGroup contentFrame, View hiddenView, Activity activity) {
        return new FullscreenChromeClient(contentFrame, hiddenView, activity);
    }

    /** Told false while a full-screen view covers the screen and true when it is gone. */
    public void setEnabledListener(EnabledListener listener) {
        this.enabledListener = listener;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        contentFrame.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentFrame.setVisibility(View.VISIBLE);
        hiddenView.setVisibility(View.GONE);
        backCallback.setEnabled(true);
        if (enabledListener != null) {
            enabledListener.onEnabledChanged(false);
        }
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        contentFrame.removeView(customView);
        contentFrame.setVisibility(View.GONE);
        hiddenView.setVisibility(View.VISIBLE);
        customView = null;
        backCallback.setEnabled(false);
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
        customViewCallback = null;
        if (enabledListener != null) {
            enabledListener.onEnabledChanged(true);
        }
    }

    /** Leaves the full-screen view; false when there was none, so the caller goes back itself. */
    public boolean handleBack() {
        if (customView == null) {
            return false;
        }
        onHideCustomView();
        return true;
    }
}
