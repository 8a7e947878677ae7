/*
 * Tracks whether any network is connected and tells registered listeners on the main thread when
 * that changes, through one process-wide instance. The first addListener records the current state
 * and registers a system network callback. Each callback event posts update, which recomputes the
 * state and notifies only on a change. Removing the last listener unregisters the callback. Static
 * helpers answer connectivity and activity-on-screen questions directly.
 */
package app.cnc;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Network state and foreground checks. Listeners hear on the main thread when the network comes
 * or goes; the system callback is registered only while someone listens.
 */
public class FragmentVisibility {

    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    private static FragmentVisibility instance;

    private final Context appContext;
    /**
     * The system delivers network callbacks on its own thread; posting through this main-looper
     * handler runs update and the listeners on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write list lets a listener add or remove listeners from inside onVisibilityChanged
     * without disturbing the loop in update.
     */
    private final List<VisibilityListener> listeners = new CopyOnWriteArrayList<>();
    private boolean online;

    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            handler.post(FragmentVisibility.this::update);
        }

        @Override
        public void onLost(Network network) {
            handler.post(FragmentVisibility.this::update);
        }
    };

    private FragmentVisibility(Context context) {
        // Keeping the application context stops this long-lived instance from holding an activity.
        appContext = context.getApplicationContext();
    }

    public static synchronized FragmentVisibility getInstance(Context context) {
        if (instance == null)
            instance = new FragmentVisibility(context);
        return instance;
    }

    public void addListener(VisibilityListener listener) {
        // Registration happens only for the first listener, with a request that matches any
        // network.
        if (listeners.isEmpty()) {
            online = isNetworkAvailable(appContext);
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.registerNetworkCallback(new NetworkRequest.Builder().build(), callback);
        }
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(VisibilityListener listener) {
        // Removing a listener that was never added returns false and leaves the callback
        // registered.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(callback);
        }
    }

    /** Tells the listeners only when the state really changed. */
    private void update() {
        boolean now = isNetworkAvailable(appContext);
        // Example: online is true and one network is lost while another stays connected; now is
        // still true, so no listener hears of it.
        if (now == online)
            return;
        online = now;
        for (VisibilityListener listener : listeners)
            listener.onVisibilityChanged(now);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /** True while the activity is started (on screen). */
    public static boolean isVisible(Activity activity) {
        if (activity == null || activity.isFinishing())
            return false;
        // An activity that is not a LifecycleOwner counts as visible whenever it is not finishing.
        if (activity instanceof LifecycleOwner)
            return ((LifecycleOwner) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        return true;
    }
}
