/*
 * Runs a full offline sync in the background: it refreshes the home layout, downloads every
 * visible category, merges and de-duplicates the articles, then downloads each article and its
 * images on a fixed-size thread pool. Progress goes both to notification 1 and to the MainActivity
 * held weakly in activityRef, and its UI calls are posted to the UI thread. start creates a
 * SyncTask, setActivityVisible switches between notification and in-app reporting, and stop
 * cancels the task and clears the running flag. The layout phase covers progress up to
 * maxProgress, and the article phase fills the rest up to 100.
 */
package app.data;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.article.Article;
import app.article.IssueLoader;
import app.article.Section;

import app.cnc.BackgroundTask;
import app.cnc.ImageCache;
import app.cnc.ScreenUtils;

import app.download.AppSettings;

import cz.dornetix.reflex.MainActivity;
import cz.dornetix.reflex.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SyncNotifier {

    private final Context appContext;
    /**
     * Posts the delayed finish once the last article is done.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Held weakly so that a destroyed activity can be collected; each use re-reads it and checks
     * ScreenUtils.isActivityValid.
     */
    private WeakReference<MainActivity> activityRef = new WeakReference<>(null);
    private SyncTask syncTask;
    /**
     * Notifier-level flag read through isRunning; SyncTask keeps its own volatile running flag,
     * which is what stops the worker threads.
     */
    private boolean running = false;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    public SyncNotifier(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    private Intent createIntent() {
        final Intent intent = new Intent(appContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Cancels the current task and forgets it; the task also calls this itself when it finishes or
     * fails.
     */
    public void stop() {
        setRunning(false);
        if (syncTask != null) {
            syncTask.cancelSync();
            syncTask = null;
        }
    }

    /**
     * Starts a new task without stopping an earlier one; the SyncTask constructor marks the
     * notifier running and updates the activity before any background work begins.
     */
    public void start(MainActivity activity) {
        syncTask = new SyncTask(activity);
        syncTask.executeOn(BackgroundTask.EXECUTOR);
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * With showStatus true the task reports progress in a notification; with false notification 1
     * is removed, so progress is shown in the activity instead.
     */
    public void setActivityVisible(MainActivity activity, boolean showStatus) {
        if (syncTask != null) {
            syncTask.attach(activity, showStatus);
        }

        if (!showStatus) {
            final NotificationManager notificationManager =
                    (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(1);
            }
        }
    }

    public void setActivity(MainActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * One sync run: runSync does the layout and category phase off the UI thread, onSyncFinished
     * queues an ArticleTask per article, and onArticleDone counts their results.
     */
    private class SyncTask extends BackgroundTask {

        private ArrayList<Article> articles;
        private ThreadPoolExecutor executor;
        /**
         * Volatile because ArticleTask threads poll it between steps; clearing it makes pending
         * and running tasks return -1.
         */
        private volatile boolean running = true;
        private int progress = 0;
        /**
         * Progress reached after the category phase, 2 plus 2 per section; the article phase
         * scales from here to 100.
         */
        private int maxProgress;

        /**
         * Second image URL per article id, kept when a duplicate carried a different image.
         */
        private final SparseArray<String> extraImageUrls;
        private int doneCount = 0;
        private boolean showNotification = false;
        private final long startTime;

        SyncTask(MainActivity activity) {
            this.extraImageUrls = new SparseArray<>();
            this.startTime = System.currentTimeMillis();

            setRunning(true);

            activity.updateDownloadProgress();
            activity.setDownloadProgress(0, false);
            ScreenUtils.showToast(R.string.status_started, activity);
        }

        /**
         * stop runs first because cancelSync removes notification 1; the finished notification is
         * posted afterwards, and reversing the order would erase it.
         */
        private void finishNotification() {
            stop();

            final MainActivity activity = activityRef.get();
            if (ScreenUtils.isActivityValid(activity)) {
                activity.updateDownloadProgress();
                ScreenUtils.showToast(R.string.status_finished, activity);
            }
            if (showNotification) {
                final PendingIntent intent = ScreenUtils.createPendingIntent(
                        appContext,
                        0,
                        createIntent(), 0);

                notificationBuilder.setContentText(appContext.getString(R.string.status_finished))
                        .setSmallIcon(R.drawable.ic_done_white)
                        .setContentIntent(intent)
                        .setProgress(0, 0, false)
                        .setOngoing(false)
                        .setAutoCancel(true);
                notificationBuilder.setColor(ContextCompat.getColor(appContext, R.color.accent));
                notificationManager.notify(1, notificationBuilder.build());
            }
        }

        /**
         * Status 0 advances progress in proportion, e.g. with maxProgress 12 and 44 articles, 11
         * done gives 88*11/44+12 = 34; the last one sets 100 and finishes 1250 ms later.
         */
        private void onArticleDone(Article article, int status) {
            if (status == 0) {
                doneCount++;
                updateProgress((100 - maxProgress) * doneCount / articles.size() + maxProgress);
                if (doneCount == articles.size()) {
                    updateProgress(100);
                    mainHandler.postDelayed(this::finishNotification, 1250);
                }
            } else if (running) {
                // Any other status ends the sync once: clearing the flag blocks further failure
                // handling, and later results with -1 land here with running already false.
                running = false;
                // shutdown accepts no new tasks; queued ones still run but return -1 at once
                // because running is false.
                executor.shutdown();
                stop();

                final String title = appContext.getString(R.string.sync_failed_title);
                final String subtitle = appContext.getString(R.string.status_error,
                        DataManager.getErrorMessage(status, appContext), status);
                // Status -3 shows the disabled text instead of the generic error line.
                final String resultText = (status == -3)
                        ? appContext.getString(R.string.status_disabled)
                        : subtitle;

                if (showNotification) {
                    final PendingIntent intent = ScreenUtils.createPendingIntent(
                            appContext,
                            0,
                            createIntent(), 0);

                    notificationBuilder
                            .setContentTitle(title)
                            .setContentText(resultText)
                            .setSmallIcon(android.R.drawable.stat_sys_warning)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(resultText))
                            .setContentIntent(intent)
                            .setProgress(0, 0, false)
                            .setOngoing(false)
                            .setAutoCancel(true);
                    notificationManager.notify(1, notificationBuilder.build());
                }

                final MainActivity activity = activityRef.get();
                if (ScreenUtils.isActivityValid(activity)) {
                    activity.onSyncFailed();
                    // Without a visible notification the failure is shown inside the app through
                    // AppSettings, after any leftover notification is cleared.
                    if (!showNotification) {
                        notificationManager.cancel(1);
                        AppSettings.showSyncResult(title, resultText, activity);
                    }
                }
            }
        }

        /**
         * The value is stored even after stopping so that attach can show the last progress; the
         * notification and the activity are updated only while running.
         */
        private void updateProgress(int value) {
            progress = value;

            if (running) {
                if (showNotification) {
                    notificationBuilder.setProgress(100, value, false);
                    notificationManager.notify(1, notificationBuilder.build());
                }
                final MainActivity activity = activityRef.get();
                if (ScreenUtils.isActivityValid(activity)) {
                    // Posted to the UI thread because runSync calls this from its background
                    // thread.
                    activity.runOnUiThread(() ->
                            activity.setDownloadProgress(value, true));
                }
            }
        }

        /**
         * Cancels the background task and signals the article threads through running, then
         * removes the progress notification.
         */
        public void cancelSync() {
            cancel(true);
            running = false;
            notificationManager.cancel(1);
        }

        /**
         * Forces a layout refresh, downloads each visible category, and builds the de-duplicated
         * article list for the article phase. Returns -1 as soon as running is cleared, otherwise
         * 0.
         */
        protected Integer runSync(Void... arg0) {
            final IssueLoader layout = DataManager.getInstance().getLayoutCache();
            // The refresh status is not checked: the categories come from whatever layout the
            // loader holds afterwards.
            DataManager.getInstance().refreshLayout(true);

            final MainActivity activity = activityRef.get();
            if (ScreenUtils.isActivityValid(activity)) {
                activity.runOnUiThread(() -> {
                    activity.onHomeVisible();
                    activity.refreshHomePage();
                });
            }
            updateProgress(2);
            if (!running)
                return -1;

            final ArrayList<Section> categories = DataManager.getInstance().getLayoutCache().getCategories();
            final ArrayList<Article> allArticles = new ArrayList<>();

            for (int i = 0; i < categories.size(); i++) {
                final Section section = categories.get(i);
                // Hidden sections are not downloaded, but they still advance progress by 2 below.
                if (!section.isHidden()) {
                    final ArrayList<Article> list = new ArrayList<>();
                    // Forced, so each category's cache file is replaced; the results go into a
                    // fresh list per section.
                    DataManager.getInstance().loadCategory(section, true, list);
                    allArticles.addAll(list);

                    final MainActivity categoryActivity = activityRef.get();
                    // Copy of i for the lambda, which needs an effectively final value.
                    final int index = i;
                    if (ScreenUtils.isActivityValid(categoryActivity)) {
                        // Section state is changed on the UI thread, where the activity reads it
                        // in refreshCategoryAt.
                        categoryActivity.runOnUiThread(() -> {
                            section.setFeatured(list);
                            categoryActivity.refreshCategoryAt(index);
                        });
                    }
                }
                updateProgress(2 + i * 2);
                if (!running)
                    return -1;
            }
            // The merge order decides which copy the de-duplication below keeps: layout articles,
            // then each section's own articles, then the freshly downloaded ones.
            final ArrayList<Article> articles = new ArrayList<>();
            if (layout.getArticles() != null)
                articles.addAll(layout.getArticles());

            for (Section section : categories) {
                articles.addAll(section.getArticles());
            }
            articles.addAll(allArticles);

            // Keep one entry per article id; remember a differing image URL of a duplicate
            this.articles = new ArrayList<>();
            // The nested scan is quadratic in the article count. The first occurrence wins, and a
            // later differing image URL is saved in extraImageUrls so its image is cached too.
            for (Article article : articles) {
                boolean found = false;
                for (Article item : this.articles) {
                    if (article.getArticleId() == item.getArticleId()) {
                        found = true;

                        final String imageUrl = article.getImageUrl();
                        if (!TextUtils.isEmpty(imageUrl)) {
                            if (!imageUrl.equals(item.getImageUrl()))
                                extraImageUrls.put(article.getArticleId(), imageUrl);
                        }
                        break;
                    }
                }
                if (!found) {
                    this.articles.add(article);
                }
            }
            // Counts every section, as the category loop above advances progress by 2 for each
            // one, hidden or not.
            this.maxProgress = 2 + categories.size() * 2;
            return 0;
        }

        int getProgress() {
            return progress;
        }

        private class ArticleTask extends BackgroundTask {

            private final Article article;
            private final String extraImageUrl;

            ArticleTask(Article article, String extraImageUrl) {
                this.article = article;
                this.extraImageUrl = extraImageUrl;
            }

            /**
             * Articles without a link are first loaded without force and, if that fails with
             * anything but -3, again with force; articles with a link skip loading and only have
             * their images fetched. The checks of running between steps let a cancelled sync stop
             * quickly.
             */
            protected Integer fetchArticle(Void... arg0) {
                if (!running)
                    return -1;

                int status = 0;
                if (TextUtils.isEmpty(article.getLink())) {
                    status = DataManager.getArticleStore().loadArticle(article, false);
                    article.clearCache();
                }
                // A -3 result is not retried with force.
                if (status != 0 && status != -3 && running) {
                    status = DataManager.getArticleStore().loadArticle(article, true);
                    article.clearCache();
                }

                final String image = article.getImageUrl();
                final String update = article.getDetailImageUrl();

                if (status != 0)
                    return status;
                else if (!running)
                    return -1;
                // Each image is fetched only when it is not on disk yet, so a repeated sync skips
                // images that are already cached.
                if (!TextUtils.isEmpty(image) && !ImageCache.hasDiskEntry(image))
                    ImageCache.fetchBitmap(image);

                if (!running)
                    return -1;
                if (!TextUtils.isEmpty(update) && !ImageCache.hasDiskEntry(update))
                    ImageCache.fetchBitmap(update);

                if (!running)
                    return -1;
                if (!TextUtils.isEmpty(extraImageUrl) && !ImageCache.hasDiskEntry(extraImageUrl))
                    ImageCache.fetchBitmap(extraImageUrl);

                return running ? 0 : -1;
            }

            /**
             * Calls the base onResult, then reports the status so that progress and failure
             * handling stay in onArticleDone.
             */
            protected void onFetched(Integer status) {
                super.onResult(status);
                onArticleDone(article, status);
            }

            @Override
            protected Object runInBackground(Object[] arg) {
                return fetchArticle((Void[]) arg);
            }

            @Override
            protected void onResult(Object result) {
                onFetched((Integer) result);
            }
        }

        /**
         * Article tasks start only when the sync returned 0, and a sync with no articles finishes
         * at once. Otherwise the progress notification is removed.
         */
        protected void onSyncFinished(Integer status) {
            super.onResult(status);

            if (status == 0) {
                for (int i = 0; i < articles.size(); i++) {
                    final Article article = articles.get(i);
                    final String extraImageUrl = extraImageUrls.get(article.getArticleId());
                    new ArticleTask(article, extraImageUrl).executeOn(executor);
                }
                // Shut down right after queueing: the submitted tasks still run, and no further
                // ones are accepted.
                executor.shutdown();
                if (articles.isEmpty())
                    finishNotification();
            } else
                notificationManager.cancel(1);
        }

        /**
         * Ignored once cancelled. With visible true the current progress is posted at once through
         * the activity's NotificationManager; notificationBuilder is created in onPreExecute, so
         * this relies on that having run.
         */
        public void attach(Activity activity, boolean visible) {
            if (!isCancelled()) {
                showNotification = visible;

                final NotificationManager notificationManager =
                        (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null && visible) {
                    notificationBuilder.setProgress(100, getProgress(), false);
                    notificationManager.notify(1, notificationBuilder.build());
                }
            }
        }

        @Override
        protected Object runInBackground(Object[] param) {
            return runSync((Void[]) param);
        }

        @Override
        protected void onResult(Object result) {
            onSyncFinished((Integer) result);
        }

        /**
         * Creates the low-importance channel, the ongoing progress notification and the thread
         * pool before runSync starts. The pool has equal core and maximum size, 2 per available
         * processor (8 threads on 4 cores), and an unbounded queue.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

            final String channelId = "low";
            final CharSequence name = appContext.getString(R.string.download_progress);
            final NotificationChannel mChannel = new NotificationChannel(
                    channelId, name,
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);

            final PendingIntent intent = ScreenUtils.createPendingIntent(
                    appContext,
                    0,
                    createIntent(), 0);

            notificationBuilder = new NotificationCompat.Builder(appContext, channelId);
            notificationBuilder.setContentTitle(appContext.getString(R.string.app_name))
                    .setContentText(appContext.getString(R.string.status_started))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentIntent(intent)
                    .setOngoing(true)
                    .setProgress(100, 0, false);

            // Shown here only if attach already turned notifications on; otherwise a later attach
            // posts it.
            if (showNotification) {
                notificationManager.notify(1, notificationBuilder.build());
            }
            int initCount = 2 * Runtime.getRuntime().availableProcessors();
            executor = new ThreadPoolExecutor(
                    initCount, initCount, 60,
                    TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        }
    }
}
