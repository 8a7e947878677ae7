package cz.dornetix.reflex.ui.settings;

import app.cnc.ApiResponse;
import app.cnc.CncUtils;
import app.cnc.ImageCache;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import app.data.DataManager;

import org.json.JSONObject;

import base.BaseViewModel;

import cz.dornetix.login.LoginManager;

import state.DiscussionState;

public class SettingsViewModel extends BaseViewModel {

    /**
     * Both fields start at -1 and are set back to -1 when a size load starts and to -2 when a
     * reset starts; any other value is a store size in bytes.
     */
    final MutableLiveData<Long> primaryState = new MutableLiveData<>(-1L);
    final MutableLiveData<Long> secondaryState = new MutableLiveData<>(-1L);

    boolean pendingFlag = false;
    int retryCount = 0;


    public SettingsViewModel(Application application) {
        super(application);
    }


    /**
     * Runs on the executor because it reads the store size, then publishes the result in place of
     * the -1 marker.
     */
    private void loadPrimaryState() {
        long sizeInBytes = DataManager.getInstance().getCacheSize();
        primaryState.postValue(sizeInBytes);
    }

    public void startPrimaryLoad() {
        primaryState.setValue(-1L);
        executor.execute(this::loadPrimaryState);
    }


    private void loadSecondaryState() {
        long sizeInBytes = DataManager.getIssueCache().getCacheSize();
        secondaryState.postValue(sizeInBytes);
    }

    void startSecondaryLoad() {
        secondaryState.setValue(-1L);
        executor.execute(this::loadSecondaryState);
    }


    /**
     * Runs on the executor. Only a successful response whose JSON "status" is "ok" or "exists"
     * (case-insensitive) gives a non-error state. A failed response, null JSON, a missing status
     * or any other status falls through to the error state.
     */
    private void checkStatus() {
        ApiResponse response = CncUtils.deleteUser(LoginManager.getUser(), getAppContext());
        if (response.isSuccess()) {
            JSONObject data = response.getJsonObject();
            if (data != null) {
                String status = data.optString("status");
                if (status.equalsIgnoreCase("ok")) {
                    setState(DiscussionState.success());
                    return;
                } else if (status.equalsIgnoreCase("exists")) {
                    setState(DiscussionState.exists());
                    return;
                }
            }
        }
        setState(DiscussionState.error());
    }

    /**
     * Loading is published before the background work is queued, so the check can never end up
     * stuck on loading.
     */
    void startStatusCheck() {
        setState(DiscussionState.loading());
        executor.execute(this::checkStatus);
    }


    /**
     * Clears the image cache and the primary store, then reads the size again so the result shows
     * what is left rather than assuming zero.
     */
    private void resetPrimaryState() {
        ImageCache.clearAll();
        DataManager.getInstance().clearCache();
        long sizeInBytes = DataManager.getInstance().getCacheSize();
        primaryState.postValue(sizeInBytes);
    }

    void startPrimaryReset() {
        // -2 tells a reset apart from a plain size load (-1) while the work runs.
        primaryState.setValue(-2L);
        executor.execute(this::resetPrimaryState);
    }


    /**
     * The size is recomputed after deleteAll so the result shows what is left on disk.
     */
    private void resetSecondaryState() {
        DataManager.getIssueCache().clearCache();
        long sizeInBytes = DataManager.getIssueCache().getCacheSize();
        secondaryState.postValue(sizeInBytes);
    }

    void startSecondaryReset() {
        secondaryState.setValue(-2L);
        executor.execute(this::resetSecondaryState);
    }
}
