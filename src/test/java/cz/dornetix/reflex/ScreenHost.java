package cz.dornetix.reflex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import app.cnc.HttpClientProvider;
import contentserver.ContentServer;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.reflector.Reflector;

/**
 * The host's part for tests and the start command: the content server stand-in on a loopback
 * port with the app's host setting pointed at it, the device (its id and a web browser), the
 * activities the app starts, the main thread run while the app's background work comes back, and
 * what a screen shows (texts, a picture).
 */
public final class ScreenHost {

    private static final String BROWSER = "org.example.browser";
    private static ContentServer server;
    /** The activities follow runs, bottom first, with the start of each that asked for a result. */
    private static final List<Activity> stack = new ArrayList<>();
    private static final Map<Activity, ShadowActivity.IntentForResult> callers = new HashMap<>();

    private ScreenHost() {
    }

    /** Starts the content server once per JVM and points the app's hosts at it. */
    public static synchronized ContentServer startServer() throws IOException {
        if (server == null) {
            server = ContentServer.start(0);
        }
        System.setProperty(HttpClientProvider.CONTENT_SERVER, server.url());
        return server;
    }

    /**
     * The device: an ANDROID_ID (a device always has one; Robolectric leaves it unset) and a web
     * browser for http and https pages, which {@link #follow} runs.
     */
    public static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "8f14e45fceea167a");
        PackageInfo browser = new PackageInfo();
        browser.packageName = BROWSER;
        browser.signatures = new Signature[] {new Signature("0b")};
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(browser);
        ComponentName pages = new ComponentName(BROWSER, BROWSER + ".Page");
        packages.addActivityIfNotPresent(pages);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(pages, filter);
    }

    /**
     * Android's part for what the app starts after {@code action} on {@code from}: each activity
     * started runs on top (the one below pauses, and resumes when it finishes, with the result if it
     * asked for one; CLEAR_TOP reaches the one already running), and a web page goes to the browser,
     * which fetches it from the stand-in and hands the redirect it answers back to the app as a VIEW
     * intent ({@code redirect} passes it on as it is, or changed). Returns once {@code from} is on
     * top again, or when an alert shown after the action waits for the user: a later call from the
     * same activity goes on from there.
     */
    public static void follow(Activity from, Runnable action, UnaryOperator<String> redirect) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowActivity started = shadowOf(from);
        while (started.getNextStartedActivityForResult() != null) {
            started.getNextStartedActivity();
        }
        action.run();
        Dialog before = ShadowDialog.getLatestDialog();
        if (stack.isEmpty() || stack.get(0) != from) {
            stack.clear();
            stack.add(from);
        }
        BooleanSupplier alert = () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing();
        while (stack.size() > 1 || started.peekNextStartedActivityForResult() != null) {
            Activity top = stack.get(stack.size() - 1);
            if (!runUntil(() -> started.peekNextStartedActivityForResult() != null || top.isFinishing() || alert.getAsBoolean())
                    || alert.getAsBoolean()) {
                return;
            }
            ShadowActivity.IntentForResult next = started.getNextStartedActivityForResult();
            if (next == null) {
                stack.remove(top);
                lifecycle(top).performPause();
                lifecycle(top).performStop(true, "stop()");
                lifecycle(top).performDestroy();
                Activity below = stack.get(stack.size() - 1);
                ShadowActivity.IntentForResult asked = callers.remove(top);
                if (asked != null && asked.requestCode >= 0) {
                    shadowOf(below).receiveResult(asked.intent, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                }
                lifecycle(below).performResume(true, "resume()");
                continue;
            }
            started.getNextStartedActivity();
            Intent intent = next.intent;
            ActivityInfo target = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
            if (target.packageName.equals(BROWSER)) {
                try (Response page = HttpClientProvider.newBuilder().followRedirects(false).build()
                        .newCall(new Request.Builder().url(intent.getDataString()).build()).execute()) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect.apply(page.header("Location"))))
                            .addCategory(Intent.CATEGORY_BROWSABLE);
                }
                target = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
                next = null;
            }
            lifecycle(top).performPause();
            String name = target.name;
            Activity running = stack.stream().filter(a -> a.getClass().getName().equals(name)).findFirst().orElse(null);
            if (running != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                while (stack.get(stack.size() - 1) != running) {
                    Activity above = stack.remove(stack.size() - 1);
                    lifecycle(above).performStop(true, "stop()");
                    lifecycle(above).performDestroy();
                }
                lifecycle(running).onNewIntent(intent);
                lifecycle(running).performResume(true, "resume()");
            } else {
                Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
                stack.add(activity);
                callers.put(activity, next);
            }
        }
    }

    private static ActivityReflector lifecycle(Activity activity) {
        return Reflector.reflector(ActivityReflector.class, activity);
    }

    /**
     * Loads the native graphics on the main thread, before the app decodes pictures on its worker
     * threads (the native runtime must first be set up from the test's own thread).
     */
    public static void prepareGraphics() {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(0xFFFFFFFF);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        android.graphics.BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        // The native side looks up the java.nio buffer classes on the first buffer call.
        java.nio.ByteBuffer pixels = java.nio.ByteBuffer.allocate(4);
        bitmap.copyPixelsToBuffer(pixels);
        pixels.rewind();
        bitmap.copyPixelsFromBuffer(pixels);
    }

    /** Runs the main thread (also its delayed messages) until the condition holds, at most 15 s. */
    public static boolean runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(20);
        }
        return false;
    }

    /**
     * Runs the main thread until the app's background tasks on AsyncTask's pool have ended and
     * their results have come back, so that no work a test started reaches the next test.
     */
    public static boolean runUntilTasksEnd() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return runUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Runs the main thread for the given real time, so background work can come back. */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The texts of the text views that are on screen (inside the window), in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // The first frame starts the views' pending animations (fade-ins); the picture is the
        // frame after they have run.
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        bitmap.eraseColor(0);
        root.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
