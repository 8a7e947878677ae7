/*
 * Base class for list screens built on ListScreenBinding: a swipe-refresh layout around a
 * recycler, plus a status panel with a progress spinner, an icon, a message and a retry button.
 * Subclasses load data in onLoadData, which runs on pull-to-refresh and on retry. They report back
 * through setLoadingState, setRefreshing, showError or applyViewState. The flags loading,
 * refreshing and messageShown are shared across these calls. refreshing is reapplied whenever the
 * view is rebuilt, and messageShown survives recreation through the saved bundle.
 */
package cz.dornetix.reflex.ui.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.download.AppSettings;
import app.ui.binding.ListScreenBinding;

import cz.dornetix.reflex.App;
import cz.dornetix.reflex.R;

import app.data.DataManager;

import state.DiscussionState;

public abstract class RecyclerFragment extends BaseFragment {
    /**
     * Bundle key under which messageShown survives recreation.
     */
    final private String messageKey = "msg";
    /**
     * Set only by setLoadingState. While it is true, a pull-to-refresh is cancelled instead of
     * starting a second load.
     */
    private boolean loading = false;
    /**
     * Once showErrorMessage sets it, later showErrorMessage calls don't ask AppSettings again until a refresh or
     * cleared error resets it.
     */
    private boolean messageShown = false;
    /**
     * Stored outside the binding so that a rebuilt view starts with the same spinner state.
     */
    private boolean refreshing = false;
    private boolean retryShown = false;

    /**
     * Non-null only between onCreateView and onDestroyView; every method that touches the views
     * relies on that.
     */
    protected ListScreenBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = ListScreenBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view tree reference, while the fragment instance itself lives on.
        binding = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onViewCreated.
        outState.putBoolean(messageKey, messageShown);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.errorState.retryButton.setOnClickListener(this::onRetryClicked);

        // The status panel starts hidden until a loading, error or message call shows it.
        binding.errorState.getRoot().setVisibility(View.GONE);

        binding.swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        binding.swipeRefreshLayout.setRefreshing(refreshing);
        binding.swipeRefreshLayout.setOnRefreshListener(this::onRefresh);

        binding.itemsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The bottom padding comes from App.getDeviceWidth() instead of a fixed dimension.
        binding.itemsRecycler.setPadding(0, 0, 0, App.getDeviceWidth());

        // Restored after the listeners are attached; on a fresh start it stays false.
        if (savedInstanceState != null) {
            messageShown = savedInstanceState.getBoolean(messageKey);
        }
    }

    private void onRetryClicked(View view) {
        retry();
    }

    /**
     * While a load runs, the pull is refused and the spinner is turned off. Otherwise messageShown
     * is cleared so an error from this load can show its message again, and then the subclass
     * loads.
     */
    private void onRefresh() {
        if (!loading) {
            messageShown = false;
            onLoadData();
        } else {
            setRefreshing(false);
        }
    }

    /**
     * Empty by default; subclasses start their load here.
     */
    protected void onLoadData() {

    }

    protected void retry() {
        onLoadData();
    }

    public void setErrorIcon(int drawableId) {
        binding.errorState.stateIcon.setImageResource(drawableId);
    }

    /**
     * First ends loading, which hides the panel and all its parts; a non-zero code then brings the
     * panel back through setEmptyMessage. Code -3 shows the no_connection icon with no retry
     * button; any other non-zero code shows the info icon with a retry button.
     */
    public void showError(int errorCode) {
        setLoadingState(false);
        // errorCode 0 means no error: the status panel is hidden and messageShown is reset.
        if (errorCode != 0) {
            String message = DataManager.getErrorMessage(errorCode, binding.getRoot().getContext());

            if (errorCode == -3) {
                setErrorIcon(R.drawable.no_connection);
                retryShown = false;
            } else {
                setErrorIcon(R.drawable.info);
                retryShown = true;
            }

            // The icon is set first because setEmptyMessage shows the icon only when it has a
            // drawable. An empty message hides the whole panel, so the retry visibility is then
            // set on a hidden panel.
            setEmptyMessage(message);
            binding.errorState.retryButton.setVisibility(retryShown ? View.VISIBLE : View.GONE);
        } else {
            binding.errorState.getRoot().setVisibility(View.GONE);
            messageShown = false;
        }
    }

    /**
     * Either way, the text, icon and retry button are hidden. True shows the panel with only the
     * progress spinner; false hides the panel.
     */
    public void setLoadingState(boolean loadingState) {
        loading = loadingState;

        binding.errorState.stateText.setVisibility(View.GONE);
        binding.errorState.stateIcon.setVisibility(View.GONE);
        binding.errorState.retryButton.setVisibility(View.GONE);

        if (loadingState) {
            binding.errorState.getRoot().setVisibility(View.VISIBLE);
            binding.errorState.stateProgress.setVisibility(View.VISIBLE);
        } else {
            binding.errorState.getRoot().setVisibility(View.GONE);
            binding.errorState.stateProgress.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty message hides the text, the icon and the panel. Otherwise the text and panel
     * are shown, and the icon only if it has a drawable.
     */
    public void setEmptyMessage(String message) {
        binding.errorState.stateText.setText(message);

        if (TextUtils.isEmpty(message)) {
            binding.errorState.stateText.setVisibility(View.GONE);
            binding.errorState.stateIcon.setVisibility(View.GONE);
            binding.errorState.getRoot().setVisibility(View.GONE);
        } else {
            binding.errorState.stateText.setVisibility(View.VISIBLE);
            binding.errorState.stateIcon.setVisibility(binding.errorState.stateIcon.getDrawable() != null ? View.VISIBLE : View.GONE);
            binding.errorState.getRoot().setVisibility(View.VISIBLE);
        }
    }

    public void setRefreshEnabled(boolean enabled) {
        binding.swipeRefreshLayout.setEnabled(enabled);
    }

    public void setRefreshing(boolean refreshingValue) {
        refreshing = refreshingValue;
        binding.swipeRefreshLayout.setRefreshing(refreshingValue);
    }

    /**
     * RefreshLoadingState enables refresh and starts its spinner. EmptyState and BusyState enable
     * refresh without the spinner. A LoadingState instance shows the panel's progress. A null
     * state, or one of none of these types, disables refresh and turns loading and refreshing off.
     */
    protected void applyViewState(DiscussionState state) {
        final boolean isRefreshing = state instanceof DiscussionState.RefreshLoadingState;
        setRefreshEnabled(isRefreshing
                || state instanceof DiscussionState.EmptyState
                || state instanceof DiscussionState.BusyState);
        setRefreshing(isRefreshing);
        setLoadingState(state instanceof DiscussionState.LoadingState);
    }

    /**
     * The result from AppSettings is stored. A true keeps later calls silent until a refresh or
     * showError(0) clears it, while a false lets the next call ask again.
     */
    public void showErrorMessage(int errorCode) {
        if (!messageShown) {
            messageShown = AppSettings.showMessage(errorCode, this);
        }
    }
}
