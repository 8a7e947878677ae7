package cz.dornetix.reflex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command: starts the content server stand-in, then the app as Android would (the
 * Application from the manifest, then the launcher activity, or the activity named by -Dscreen
 * with the extras of -Dextras), prints the texts on screen and saves a picture under target/.
 * <pre>
 * mvn test -Dtest=StartScreen [-Dscreen=cz.dornetix.reflex.ui.feed.FeedActivity -Dextras=fid=5,fnm=Live]
 *          [-Dprefs=app_settings.onboarding_state=2] [-Dwait=4000]
 * </pre>
 * Extras and preferences: whole numbers are ints, true/false booleans, anything else strings.
 * -Dprefs stores values in the app's preference files first, as a device with app data would
 * have them (app_settings.onboarding_state=2: the intro was finished).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class StartScreen {

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenHost.startServer();
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ScreenHost.prepareGraphics();
        ScreenHost.prepareDevice();
        for (String entry : list(System.getProperty("prefs"))) {
            // the app's settings alone: a start writes no cache the app fills from its servers (access)
            if (!entry.startsWith("app_settings.")) {
                throw new IllegalArgumentException("-Dprefs writes app_settings.KEY=VALUE only, not " + entry);
            }
            int dot = entry.indexOf('.');
            int eq = entry.indexOf('=');
            SharedPreferences.Editor editor = app.getSharedPreferences(entry.substring(0, dot), Context.MODE_PRIVATE).edit();
            Object value = value(entry.substring(eq + 1));
            String key = entry.substring(dot + 1, eq);
            if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else {
                editor.putString(key, (String) value);
            }
            editor.commit();
        }

        String screen = System.getProperty("screen");
        Intent intent = screen == null || screen.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(app, Class.forName(screen));
        for (String entry : list(System.getProperty("extras"))) {
            int eq = entry.indexOf('=');
            Object value = value(entry.substring(eq + 1));
            String key = entry.substring(0, eq);
            if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else {
                intent.putExtra(key, (String) value);
            }
        }

        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        ScreenHost.runFor(Long.parseLong(System.getProperty("wait", "4000")));
        Activity activity = controller.get();

        System.out.println("== " + type.getName() + (activity.isFinishing() ? " (finished)" : ""));
        for (String text : ScreenHost.texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("== started: " + next);
        }
        File out = new File(System.getProperty("screen.out", "target"), "screen-" + type.getSimpleName() + ".png");
        System.out.println("== picture: " + ScreenHost.screenshot(activity, out).getAbsolutePath());
    }

    private static String[] list(String value) {
        return value == null || value.isEmpty() ? new String[0] : value.split(",");
    }

    private static Object value(String text) {
        if (text.matches("-?\\d{1,9}")) {
            return Integer.parseInt(text);
        }
        if (text.equals("true") || text.equals("false")) {
            return Boolean.parseBoolean(text);
        }
        return text;
    }
}
