/*
 * Central access point for the app's data: a lazily built singleton that owns the article store,
 * forum manager, issue cache, sync notifier and home-layout loader, and fetches category lists,
 * category pages and live-report data as JSON. init must run once with the Application before any
 * static getter, because getInstance builds the instance from the context stored there and throws
 * otherwise. Download methods return an ApiResponse or an int status, where 0 means success and
 * the negative codes map to text through getErrorMessage. Category and layout downloads are
 * written to files in the cache directory and then read back, so a later non-forced call can work
 * from the stored copy.
 */
package app.data;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.base.Downloads;

import cz.dornetix.reflex.R;

import app.article.Article;
import app.article.Feed;
import app.article.IssueLoader;
import app.article.Section;

import app.cnc.ApiResponse;
import app.cnc.CncUtils;
import app.cnc.ApiRequest;
import app.cnc.FragmentVisibility;
import app.cnc.ScreenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataManager extends Downloads {

    private final Context appContext;

    private final ArticleLoader articleStore;
    private final ForumManager forumManager;
    private final IssueCache issueCache;
    private final SyncNotifier notifier;
    /**
     * Loader for the home layout, whose data lives in the file "hp" under the cache directory, so
     * clearCache also removes it.
     */
    private final IssueLoader layoutCache;

    /**
     * Volatile so that the unlocked first read in getInstance sees a fully built instance
     * published by another thread.
     */
    private static volatile DataManager instance;

    /**
     * Set by init; isInitialized needs both this flag and a non-null initContext.
     */
    private static boolean initialized;
    private static Context initContext;

    private DataManager(Context context) {
        super(context);
        this.appContext = context.getApplicationContext();

        this.articleStore = new ArticleLoader(context);
        this.forumManager = new ForumManager(context);
        this.issueCache = new IssueCache(context);
        this.notifier = new SyncNotifier(context);

        this.layoutCache = new IssueLoader(
                "https://www.magazine.example/app_export/difflayout/mobilapp2",
                new File(context.getCacheDir(), "hp"));
    }

    /**
     * Guard for getInstance: it throws a NullPointerException with a hint instead of letting the
     * constructor fail later on a null context.
     */
    static void checkInitialized() {
        if (!isInitialized())
            throw new NullPointerException("DataManager not initialized, make sure to call DataManager.initApp first!");
    }

    /**
     * Maps this class's own negative status codes to localized text and hands every other code,
     * including 0, to Downloads.getErrorMessage.
     */
    public static String getErrorMessage(int status, Context context) {
        switch (status) {
            case -112:
                return context.getString(R.string.error_version);
            case -111:
                return context.getString(R.string.error_storage);
            case -105:
                return context.getString(R.string.error_no_pages);
            case -104:
                return context.getString(R.string.error_invalid_data);
            case -102:
                return context.getString(R.string.error_not_found);
            case -101:
                return context.getString(R.string.error_write);
            case -100:
                return context.getString(R.string.error_parse);
            default:
                return Downloads.getErrorMessage(status, context);
        }
    }

    public static ArticleLoader getArticleStore() {
        return getInstance().articleStore;
    }

    public static ForumManager getForumManager() {
        return getInstance().forumManager;
    }

    public static IssueCache getIssueCache() {
        return getInstance().issueCache;
    }

    public static SyncNotifier getNotifier() {
        return getInstance().notifier;
    }

    /**
     * Drops the alpha byte and pads to six lower-case hex digits, e.g. 0xFF3366CC gives "3366cc"
     * and 0xFF0000FF gives "0000ff".
     */
    public static String getColorHex(int id, Context context) {
        int color = ContextCompat.getColor(context, id);
        return String.format("%06x", 0xFFFFFF & color);
    }

    private Map getHeaders() {
        return CncUtils.getAuthHeaders(appContext);
    }

    public static String getArticleUrl(Article article) {
        return "https://www.magazine.example/clanek/" + article.getArticleId();
    }

    /**
     * Double-checked lazy creation: the fast path reads the volatile field once, and only a null
     * result takes the lock.
     */
    public static DataManager getInstance() {
        DataManager instance = DataManager.instance;
        if (instance == null) {
            checkInitialized();
            // Re-read under the lock, as another thread may have created the instance between the
            // first check and entering the block.
            synchronized (DataManager.class) {
                instance = DataManager.instance;
                if (instance == null)
                    DataManager.instance = new DataManager(initContext);
            }
        }
        // Reads the field, since the local copy is still null on the path where this call created
        // the instance.
        return DataManager.instance;
    }

    /**
     * Must run before any static getter. ApiRequest is initialised before the context is stored, so
     * the DataManager constructor can already rely on it. Calling init again keeps the existing
     * instance.
     */
    public static void init(Application application) {
        ApiRequest.init(application);
        initContext = application.getApplicationContext();

        initialized = true;
        getInstance();
    }

    public static synchronized boolean isInitialized() {
        return initialized && initContext != null;
    }

    /**
     * Returns 0 on success, -3 when a forced refresh has no network, -2 on any exception, and
     * otherwise the download or parse status.
     */
    private int loadLayout(IssueLoader layout, boolean force) {
        final long startTime = System.currentTimeMillis();
        if (force && !FragmentVisibility.isNetworkAvailable(appContext))
            return -3;

        try {
            final File file = layout.getFile();
            ApiResponse result;
            int status = 0;

            // Only a forced refresh downloads; without force the file already in the cache is
            // parsed as is.
            if (force) {
                result = ApiRequest.request(layout.getTitle())
                        .withHeaders(getHeaders())
                        .downloadGzipFile(file);

                status = result.getStatusCode();
            }

            // A non-zero download status is returned without parsing, so parseFile runs only after
            // a good download or when nothing was downloaded.
            if (status == 0) {
                status = layout.parseFile(file);
            }
            return status;
        } catch (Exception exception) {
            return -2;
        }
    }

    /**
     * Sums the internal and external cache directories; either may be null, for example when
     * external storage is not mounted, and then adds nothing.
     */
    public long getCacheSize() {
        long size = 0;

        final File cacheDir = appContext.getCacheDir();
        if (cacheDir != null) {
            size = ScreenUtils.calcDirSize(cacheDir);
        }
        final File cacheDirExternal = appContext.getExternalCacheDir();
        if (cacheDirExternal != null) {
            size += ScreenUtils.calcDirSize(cacheDirExternal);
        }
        return size;
    }

    /**
     * Deleting both cache directories also removes the home layout file and every "c<id>" category
     * file; the article store is then asked to clear its own cache.
     */
    public void clearCache() {
        final File cacheDir = appContext.getCacheDir();
        if (cacheDir != null) {
            ScreenUtils.deleteDir(cacheDir);
        }
        final File cacheDirExternal = appContext.getExternalCacheDir();
        if (cacheDirExternal != null) {
            ScreenUtils.deleteDir(cacheDirExternal);
        }
        articleStore.clearCache();
    }

    public IssueLoader getLayoutCache() {
        return layoutCache;
    }

    /**
     * Appends the parsed articles of one page to the caller's list and returns the raw response;
     * without network it returns status -3 and leaves the list unchanged.
     */
    public ApiResponse loadCategoryPage(Section category, List<Article> articles, int page) {
        if (!FragmentVisibility.isNetworkAvailable(appContext))
            return ApiResponse.ofStatus(-3);

        final String path;
        // Category 7607 is fetched from a separate export path; every other id uses the kategorie
        // path with the same page parameter.
        if (category.getId() == 7607) {
            path = "https://www.magazine.example/app_export/difflayout/mobilapp2premium/" + category.getId() + "?page=" + page;
        } else {
            path = "https://www.magazine.example/app_export/difflayout/mobilapp2/kategorie/" + category.getId() + "?page=" + page;
        }
        try {
            final ApiResponse result = ApiRequest.request(path)
                    .withHeaders(getHeaders())
                    .fetchJsonArray();

            final JSONArray jsonArray = result.getJsonArray();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    final Article article = Article.fromJson(jsonArray.getJSONObject(i));
                    if (article != null) {
                        // Articles without their own category name take the requested section's
                        // name.
                        if (TextUtils.isEmpty(article.getCategory()))
                            article.setCategory(category.getName());
                        articles.add(article);
                    }
                }
            }
            return result;
        } catch (Exception ignored) {
            // Any JSON or network exception becomes -100, which getErrorMessage shows as a parse
            // error; articles parsed before the failure stay in the list.
            return ApiResponse.ofStatus(-100);
        }
    }

    /**
     * Unlike the category loaders, this sends no auth headers and makes no network check. Comments
     * are appended to the caller's list.
     */
    public ApiResponse loadReportPage(Feed report, int page, ArrayList<Feed.Comment> comments,
                                  app.article.Feed.Tag filterTag, Feed.Category authorFilter) {
        final long startTime = System.currentTimeMillis();
        try {
            String path = "https://www.magazine.example/kategorie/9100?online-report=" + report.getId();
            // Page 0 sends no reportPage parameter; the tag and author filters are optional and
            // are added only when non-null.
            if (page > 0) {
                path += "&reportPage=" + page;
            }
            if (filterTag != null) {
                path += "&filter=" + filterTag.getId();
            }
            if (authorFilter != null) {
                path += "&commentator[0]=" + authorFilter.getId();
            }
            final ApiResponse result = ApiRequest.request(path).fetchJsonArray();

            final JSONArray jsonArray = result.getJsonArray();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    final Feed.Comment comment = Feed.Comment.parse(jsonArray.getJSONObject(i), report.getTitle());
                    if (comment != null) {
                        comments.add(comment);
                    }
                }
            } else if (result.isSuccess()) {
                // A successful response that carried no JSON array is reported as -4; exceptions
                // give -2.
                return ApiResponse.ofStatus(-4);
            }
            return result;
        } catch (Exception exception) {
            return ApiResponse.ofStatus(-2);
        }
    }

    /**
     * Reads a category through its cache file "c<id>": with force the file is first replaced by a
     * download, then it is always parsed and its articles appended to results. The returned value
     * is the download response, or status -1 when force is false, so a non-forced call never
     * reports success even when cached articles were added.
     */
    public ApiResponse loadCategory(Section category, boolean force, ArrayList<Article> results) {
        final long startTime = System.currentTimeMillis();
        final String path;
        if (category.getId() == 7607) {
            path = "https://www.magazine.example/app_export/difflayout/mobilapp2premium/" + category.getId();
        } else {
            path = "https://www.magazine.example/app_export/difflayout/mobilapp2/kategorie/" + category.getId();
        }
        ApiResponse result = ApiResponse.ofStatus(-1);

        final File file = new File(appContext.getCacheDir(), "c" + category.getId());
        if (force) {
            result = ApiRequest.request(path)
                    .withHeaders(getHeaders())
                    .downloadGzipFile(file);
        }
        try {
            final ApiResponse resultLocal = ApiRequest.localFile(file).readAsJsonArray();
            final JSONArray array = resultLocal.getJsonArray();

            if (resultLocal.isSuccess() && array != null) {
                for (int i = 0; i < array.length(); i++) {
                    final Article article = Article.fromJson(array.getJSONObject(i));
                    if (article != null) {
                        if (TextUtils.isEmpty(article.getCategory()))
                            article.setCategory(category.getName());
                        results.add(article);
                    }
                }
            } else if (result.isSuccess()) {
                // A download that reported success but left a file that cannot be read returns the
                // local read failure instead.
                return resultLocal;
            }
            return result;
        } catch (Exception exception) {
            // Exceptions while reading or parsing the file, including a bad array element, give -4
            // after any articles already added.
            return ApiResponse.ofStatus(-4);
        }
    }

    /**
     * With force true the layout is downloaded before parsing; SyncNotifier calls this with true
     * at the start of each sync.
     */
    public int refreshLayout(boolean force) {
        return loadLayout(layoutCache, force);
    }

    /**
     * Fills the report in place: the title, kept as is when the JSON has none, author filters from
     * "commentator" and tags from "flag". Both lists are replaced even when their array is
     * missing, and are then empty. A success response without a JSON object gives -4, and
     * exceptions give -2.
     */
    public ApiResponse loadReportInfo(Feed report) {
        final long startTime = System.currentTimeMillis();
        try {
            final ApiResponse result;
            final String path = "https://www.magazine.example/kategorie/9099?online-report=" + report.getId();

            result = ApiRequest.request(path).fetchJsonObject();

            final JSONObject json = result.getJsonObject();
            if (json != null) {
                final String title = json.optString("title", report.getTitle());
                report.setTitle(title);
                final ArrayList<Feed.Category> filters = new ArrayList<>();

                final JSONArray jsonFilters = json.optJSONArray("commentator");
                if (jsonFilters != null) {
                    for (int i = 0; i < jsonFilters.length(); i++) {
                        final Feed.Category filter = Feed.Category.parse(jsonFilters.getJSONObject(i));
                        if (filter != null) {
                            filters.add(filter);
                        }
                    }
                }
                report.setFilters(filters);
                final ArrayList<Feed.Tag> relatedTags = new ArrayList<>();
                final JSONArray jsonTags = json.optJSONArray("flag");
                if (jsonTags != null) {
                    for (int i = 0; i < jsonTags.length(); i++) {
                        final Feed.Tag tag = Feed.Tag.parse(jsonTags.getJSONObject(i));
                        if (tag != null) {
                            relatedTags.add(tag);
                        }
                    }
                }
                report.setRelated(relatedTags);
                return result;
            } else if (result.isSuccess()) {
                return ApiResponse.ofStatus(-4);
            }
            return result;
        } catch (Exception exception) {
            return ApiResponse.ofStatus(-2);
        }
    }
}
