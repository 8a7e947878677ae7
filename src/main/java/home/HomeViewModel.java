package home;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.article.Article;
import app.article.CommentListItem;
import app.article.Issue;
import app.article.IssueLoader;
import app.article.Section;
import app.cnc.ScreenUtils;
import app.data.DataManager;
import app.download.AccessUtils;
import state.DiscussionState;

/**
 * Data of the home tab: the home layout from the content server (featured articles, the current
 * issue banner and the sections with their articles) turned into list rows, and the latest issues
 * for the issue strip. Loads run one at a time off the main thread.
 * Row types: 8 first featured article, 1 article (2 a pair of articles on tablets), 5 issue
 * banner, 6 issue strip, 100-101 banner ads, 103 repeater ad.
 */
public class HomeViewModel extends AndroidViewModel {

    private static final String KEY_LOADED = "hm_ld";

    public final MutableLiveData<DiscussionState> state = new MutableLiveData<>();
    public final MutableLiveData<List<CommentListItem>> items = new MutableLiveData<>();
    /** The latest issues for the strip (row type 6). */
    public final MutableLiveData<ArrayList<Article>> articles = new MutableLiveData<>();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loading;
    private boolean loaded;

    public HomeViewModel(@NonNull Application application) {
        super(application);
    }

    public IssueLoader getHomeData() {
        return DataManager.getInstance().getLayoutCache();
    }

    /** The current issue: the newest one of the strip, or null before the list has loaded. */
    public Issue getCurrentIssue() {
        ArrayList issues = getHomeData().getExtras();
        return issues != null && !issues.isEmpty() ? (Issue) issues.get(0) : null;
    }

    public boolean hasCachedData() {
        ArrayList featured = getHomeData().getArticles();
        return featured != null && !featured.isEmpty();
    }

    /** Loads once per view model; later views get the rows already held. */
    public void loadData() {
        if (!loaded && !loading) {
            load(false);
        }
    }

    /** Pull-to-refresh. */
    public void refresh() {
        load(true);
    }

    /** Loads again, for instance when the ad rows no longer fit the reader's access. */
    public void reload() {
        load(hasCachedData());
    }

    /**
     * True while a load runs; when nothing has loaded yet (or the last load failed) it starts one
     * and returns true.
     */
    public boolean isLoaded() {
        if (!loading && !loaded) {
            load(false);
        }
        return loading;
    }

    public void saveState(Bundle outState) {
        outState.putBoolean(KEY_LOADED, loaded);
    }

    /** After recreation with loaded data the cached layout is shown at once. */
    public void restoreState(Bundle savedState) {
        if (savedState != null && savedState.getBoolean(KEY_LOADED) && items.getValue() == null && hasCachedData()) {
            items.setValue(buildRows(getApplication(), getHomeData(), showAds()));
            loaded = true;
        }
    }

    private void load(boolean refreshing) {
        if (loading) {
            return;
        }
        loading = true;
        state.setValue(refreshing ? DiscussionState.refreshing() : DiscussionState.loading());
        final Context context = getApplication();
        executor.execute(() -> {
            final IssueLoader layout = getHomeData();
            final int status = DataManager.getInstance().refreshLayout(true);
            final boolean cached = hasCachedData();
            final List<CommentListItem> rows = cached ? buildRows(context, layout, showAds()) : null;
            handler.post(() -> {
                loading = false;
                if (rows != null) {
                    items.setValue(rows);
                }
                if (status == 0) {
                    loaded = true;
                    state.setValue(rows == null || rows.isEmpty() ? DiscussionState.busy() : DiscussionState.idle());
                } else {
                    state.setValue(DiscussionState.error(status, DataManager.getErrorMessage(status, context)));
                }
            });
            final ArrayList issues = new ArrayList();
            DataManager.getIssueCache().loadSectionList(issues, true);
            handler.post(() -> articles.setValue(issues));
        });
    }

    /**
     * Ad rows only without full-version access to the current issue, the rule the home tab checks
     * on resume.
     */
    private boolean showAds() {
        return !AccessUtils.isFullVersion(getCurrentIssue());
    }

    private static List<CommentListItem> buildRows(Context context, IssueLoader layout, boolean ads) {
        final List<CommentListItem> rows = new ArrayList<>();
        final boolean pairs = ScreenUtils.isTablet(context);
        final ArrayList featured = layout.getArticles();
        if (featured != null) {
            addArticles(rows, featured, pairs, true);
        }
        if (ads) {
            rows.add(new CommentListItem(100));
        }
        if (layout.getBanner() != null) {
            rows.add(new CommentListItem(5, layout.getBanner()));
        }
        rows.add(new CommentListItem(6));
        final ArrayList sections = layout.getCategories();
        for (int i = 0; sections != null && i < sections.size(); i++) {
            final Section section = (Section) sections.get(i);
            if (section.isHidden() || section.getArticles() == null) {
                continue;
            }
            addArticles(rows, section.getArticles(), pairs, false);
            if (ads && i == 0) {
                rows.add(new CommentListItem(101));
            } else if (ads && i == 1) {
                rows.add(new CommentListItem(103));
            }
        }
        return rows;
    }

    private static void addArticles(List<CommentListItem> rows, List list, boolean pairs, boolean leadCard) {
        int i = 0;
        if (leadCard && !list.isEmpty()) {
            rows.add(new CommentListItem(8, list.get(0)));
            i = 1;
        }
        for (; i < list.size(); i++) {
            if (pairs && i + 1 < list.size()) {
                rows.add(new CommentListItem(2, new Article[]{(Article) list.get(i), (Article) list.get(i + 1)}));
                i++;
            } else {
                rows.add(new CommentListItem(1, list.get(i)));
            }
        }
    }

    @Override
    protected void onCleared() {
        executor.shutdownNow();
    }
}
