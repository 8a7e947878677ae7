/*
 * Base fragment that listens for shared visibility changes only between onStart and onStop. It
 * adds one listener to its activity's FragmentVisibility instance on start, removes it on stop,
 * and turns each change into onVisible or onHidden for subclasses. Back navigation from IntroHost
 * is passed to the activity's back dispatcher.
 */
package cz.dornetix.reflex.ui.base;

import app.cnc.FragmentVisibility;

import androidx.fragment.app.Fragment;

import host.IntroHost;

/**
 * Základní fragment v aplikaci.
 */
public abstract class BaseFragment extends Fragment implements IntroHost {
    /**
     * Kept in a field so that the same object is passed to both addListener and removeListener.
     */
    private final FragmentVisibility.VisibilityListener visibilityListener = this::onVisibilityChanged;

    private void onVisibilityChanged(boolean visible) {
        // Skips the callback when the fragment is not added or has no view.
        if (!isAdded() || getView() == null) {
            return;
        }

        if (visible) {
            onVisible();
        } else {
            onHidden();
        }
    }

    /**
     * Without an activity, no listener is added.
     */
    private void registerVisibilityListener() {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity != null) {
            FragmentVisibility.getInstance(activity).addListener(visibilityListener);
        }
    }

    private void unregisterVisibilityListener() {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity != null) {
            FragmentVisibility.getInstance(activity).removeListener(visibilityListener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        registerVisibilityListener();
    }

    /**
     * Empty hooks for subclasses, called only while the fragment is added and has a view; the base
     * class does nothing on either change.
     */
    protected void onVisible() {}

    @Override
    public void onStop() {
        super.onStop();
        unregisterVisibilityListener();
    }

    protected void onHidden() {}

    /**
     * A page has no back step of its own: back goes to the activity.
     */
    @Override
    public void onBackNavigation() {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getOnBackPressedDispatcher().onBackPressed();
        }
    }
}
