package base;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import state.DiscussionState;

/**
 * Base of the app's view models: background work runs one task at a time on executor, delayed
 * work goes through the main-thread handler, and results reach the screen through state (a
 * DiscussionState) and items (the rows of a list screen).
 * onInitialize() is the subclass's load; refreshComments(boolean) publishes a loading state and
 * runs it.
 */
public class BaseViewModel extends AndroidViewModel {
    protected final ExecutorService executor = Executors.newSingleThreadExecutor();
    protected final Handler handler = new Handler(Looper.getMainLooper());
    public final MutableLiveData<DiscussionState> state = new MutableLiveData<>();
    public final MutableLiveData<List> items = new MutableLiveData<>();

    public BaseViewModel(Application application) {
        super(application);
    }

    public Context getAppContext() {
        return getApplication();
    }

    /** May be called from any thread. */
    protected void setState(DiscussionState newState) {
        state.postValue(newState);
    }

    /** Called after items has been given the new rows: the content is shown. */
    protected void publishItems() {
        setState(DiscussionState.idle());
    }

    /** The subclass's load; the base has nothing to load. */
    public void onInitialize() {
    }

    /**
     * Loads again. With showProgress the progress header is shown (first load), otherwise the
     * plain loading state (pull to refresh).
     */
    public void refreshComments(boolean showProgress) {
        setState(showProgress ? new DiscussionState.ProgressState() : DiscussionState.loading());
        onInitialize();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        handler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
    }
}
