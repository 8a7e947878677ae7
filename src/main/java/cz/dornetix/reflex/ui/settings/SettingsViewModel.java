/*
 * Backs a settings screen that measures and clears two caches and deletes the current user's
 * account. Each start method runs on the main thread and sets a marker value or loading state. It
 * then hands the real work to the inherited executor, and the background task posts the result.
 * The size values use -1 while measuring and -2 while clearing, so observers can tell these
 * markers from real byte counts.
 */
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
     * Starts at -1 (unknown). Non-negative values are byte counts, and -2 is shown while clearing.
     */
    final MutableLiveData<Long> cacheSize = new MutableLiveData<>(-1L);
    final MutableLiveData<Long> issuesSize = new MutableLiveData<>(-1L);

    boolean versionHeld = false;
    int titleTapCount = 0;


    public SettingsViewModel(Application application) {
        super(application);
    }


    private void loadCacheSize() {
        long sizeInBytes = DataManager.getInstance().getCacheSize();
        cacheSize.postValue(sizeInBytes);
    }

    public void startCacheSizeLoad() {
        // setValue must run on the main thread. Resetting to -1 first stops a stale size from
        // showing while the background task measures.
        cacheSize.setValue(-1L);
        executor.execute(this::loadCacheSize);
    }


    private void loadIssuesSize() {
        long sizeInBytes = DataManager.getIssueCache().getCacheSize();
        issuesSize.postValue(sizeInBytes);
    }

    void startIssuesSizeLoad() {
        issuesSize.setValue(-1L);
        executor.execute(this::loadIssuesSize);
    }


    /**
     * An "ok" status, in any letter case, gives success and "exists" gives the exists state. A
     * failed request, a null JSON body or any other status, including a missing one, falls through
     * to error.
     */
    private void deleteAccount() {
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

    void startAccountDeletion() {
        // The loading state is set before the task is queued, so observers see it before the
        // result is posted.
        setState(DiscussionState.loading());
        executor.execute(this::deleteAccount);
    }


    private void clearCache() {
        ImageCache.clearAll();
        DataManager.getInstance().clearCache();
        // The cache is measured again after clearing, so observers get the size that actually
        // remains rather than an assumed zero.
        long sizeInBytes = DataManager.getInstance().getCacheSize();
        cacheSize.postValue(sizeInBytes);
    }

    void startCacheClear() {
        // -2 tells observers a clear is running, as distinct from -1 for a plain measure.
        cacheSize.setValue(-2L);
        executor.execute(this::clearCache);
    }


    private void clearIssues() {
        DataManager.getIssueCache().clearCache();
        long sizeInBytes = DataManager.getIssueCache().getCacheSize();
        issuesSize.postValue(sizeInBytes);
    }

    void startIssuesClear() {
        issuesSize.setValue(-2L);
        executor.execute(this::clearIssues);
    }
}
