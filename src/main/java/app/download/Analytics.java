package app.download;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.article.Article;
import app.article.ArticleSource;

import cz.dornetix.reflex.R;

import io.onthe.media.sdk.IoSdk;
import io.onthe.media.sdk.IoSdkStandartEvents;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's analytics. Screens and article reading are page events of the io.onthe tracker, the
 * other events are its named (extended) events, which also carry the user id and user properties.
 */
public final class Analytics {

    private static final Map<String, String> userProperties = new ConcurrentHashMap<>();
    private static String packageName;

    private Analytics() {}

    /**
     * Called by App.onCreate; the tracker is set up once per process.
     */
    public static void init(Context context) {
        packageName = context.getPackageName();
        if (!IoSdk.isInitialized()) {
            IoSdk.init(context, context.getString(R.string.tracker_project_id), context.getString(R.string.tracker_domain));
        }
    }

    /**
     * One screen view; logScreenView, trackScreen and trackPage are the same call.
     */
    public static void logScreen(String title, Activity activity) {
        String name = activity != null ? activity.getClass().getSimpleName() : "";
        IoSdk.sendEvent(IoSdkStandartEvents.VIEW_EVENT, "android-app://" + packageName + "/" + name, title, null);
    }

    public static void logScreenView(String title, Activity activity) {
        logScreen(title, activity);
    }

    public static void trackScreen(String title, Activity activity) {
        logScreen(title, activity);
    }

    public static void trackPage(String title, Activity activity) {
        logScreen(title, activity);
    }

    /**
     * A named event; the bundle's values are sent as text.
     */
    public static void logEvent(String event, Bundle params) {
        Map<String, Object> fields = new HashMap<>(userProperties);
        if (params != null) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value != null) fields.put(key, String.valueOf(value));
            }
        }
        IoSdk.sendExtendedEvent(event, fields);
    }

    public static void logEventWithUser(String event, String userName) {
        Bundle bundle = new Bundle();
        bundle.putString("user", userName);
        logEvent(event, bundle);
    }

    /**
     * Content of a type (issue, video, gallery, an article from a notification) opened; logArticle,
     * logContent and logView are the same call.
     */
    public static void trackEvent(String type, Object id, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("content_id", String.valueOf(id));
        bundle.putString("content_title", title);
        logEvent(type, bundle);
    }

    public static void logArticle(String type, String id, String title) {
        trackEvent(type, id, title);
    }

    public static void logContent(String type, Object id, String title) {
        trackEvent(type, id, title);
    }

    public static void logView(String type, Object id, String title) {
        trackEvent(type, id, title);
    }

    public static void logVideo(ArticleSource source, String location) {
        Bundle bundle = new Bundle();
        bundle.putString("video_id", String.valueOf(source.getId()));
        bundle.putString("video_title", source.getTitle());
        bundle.putString("location", location);
        logEvent("video_play", bundle);
    }

    /**
     * The article's id, title and category; buildParams is the same call.
     */
    public static Bundle articleParams(Article article) {
        Bundle bundle = new Bundle();
        bundle.putString("article_id", article.getIdText());
        bundle.putString("article_title", article.getTitle());
        bundle.putString("article_category", article.getCategory());
        return bundle;
    }

    public static Bundle buildParams(Article article) {
        return articleParams(article);
    }

    /**
     * A reading depth of the article's page; an article without a title is refused by the tracker.
     */
    public static void trackReadEvent(Article article, IoSdkStandartEvents event) {
        IoSdk.sendEvent(event, article.getLink(), article.getTitle(), null);
    }

    public static void trackReadFinished(Article article) {
        logEvent("article_read", articleParams(article));
    }

    public static void setUserId(String userId) {
        setUserProperty("user_id", userId);
    }

    public static void setLoggedIn(boolean loggedIn) {
        setUserProperty("logged_in", Boolean.toString(loggedIn));
    }

    public static void setDeveloperMode(boolean developerMode) {
        IoSdk.setDebugMode(developerMode);
    }

    public static void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }
}
