package viewmodel;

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
import app.article.Section;
import app.cnc.ApiResponse;
import app.data.DataManager;
import app.download.AccessUtils;
import base.PagingAdapter;
import state.DiscussionState;

/**
 * Data of one category tab: its article list from the content server (first page cached on disk,
 * later pages straight from the network) as list rows: 1 article, 100-101 banner ads, 103 the
 * repeater ad and 1001 the trailing progress row while more pages may follow. Loads run one at a
 * time off the main thread.
 */
public class CategoryViewModel extends AndroidViewModel {

    private static final String KEY_PAGE = "ct_pg";

    public final MutableLiveData<DiscussionState> state = new MutableLiveData<>();
    public final MutableLiveData<List> items = new MutableLiveData<>();
    public final MutableLiveData<List> appendedItems = new MutableLiveData<>();
    private final MutableLiveData<List> articleData = new MutableLiveData<>();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int categoryId;
    private int page;
    private boolean loading;
    private boolean loaded;
    private boolean cache;

    public CategoryViewModel(@NonNull Application application) {
        super(application);
    }

    public Context getAppContext() {
        return getApplication();
    }

    /** All articles shown so far, in list order (an article tap opens the reader at its index). */
    public MutableLiveData<List> getArticleData() {
        return articleData;
    }

    public boolean hasCache() {
        return cache;
    }

    public void setCategoryId(int id) {
        if (id != categoryId) {
            categoryId = id;
            loaded = false;
        }
    }

    /**
     * True while a load runs; when nothing has loaded yet (or the last load failed) it starts one
     * and returns true.
     */
    public boolean isLoaded() {
        if (!loading && !loaded) {
            loadFirstPage(false, true);
        }
        return loading;
    }

    /** Pull-to-refresh: the first page again from the network. */
    public void load() {
        loadFirstPage(true, false);
    }

    /** Loads again, for instance when the ad rows no longer fit the reader's access. */
    public void reload() {
        loadFirstPage(cache, false);
    }

    /** The next page, appended before the progress row; an empty page ends paging. */
    public void refresh() {
        if (loading || !loaded) {
            return;
        }
        loading = true;
        final Section section = findSection();
        final int next = page + 1;
        executor.execute(() -> {
            final List<Article> list = new ArrayList<>();
            final ApiResponse response = DataManager.getInstance().loadCategoryPage(section, list, next);
            handler.post(() -> {
                loading = false;
                if (!response.isFailure()) {
                    page = next;
                }
                final List all = new ArrayList(articleData.getValue() != null ? articleData.getValue() : new ArrayList());
                all.addAll(list);
                articleData.setValue(all);
                appendedItems.setValue(toRows(list));
            });
        });
    }

    public void saveState(Bundle outState) {
        outState.putInt(KEY_PAGE, page);
    }

    public void restoreState(Bundle savedState) {
        if (savedState != null && !loaded) {
            page = savedState.getInt(KEY_PAGE, 0);
        }
    }

    private Section findSection() {
        Section section = DataManager.getInstance().getLayoutCache().findCategory(categoryId);
        return section != null ? section : new Section(categoryId, "", false);
    }

    /**
     * Shows the cached list first when there is one, then the downloaded one; with refreshing the
     * list stays visible and only the refresh indicator runs.
     */
    private void loadFirstPage(boolean refreshing, boolean showCache) {
        if (loading) {
            return;
        }
        loading = true;
        state.setValue(refreshing ? DiscussionState.refreshing() : DiscussionState.loading());
        final Section section = findSection();
        final boolean ads = AccessUtils.canShowOffers(getApplication());
        final Context context = getApplication();
        executor.execute(() -> {
            if (showCache) {
                final ArrayList<Article> cached = new ArrayList<>();
                DataManager.getInstance().loadCategory(section, false, cached);
                if (!cached.isEmpty()) {
                    handler.post(() -> show(cached, ads));
                }
            }
            final ArrayList<Article> list = new ArrayList<>();
            final ApiResponse response = DataManager.getInstance().loadCategory(section, true, list);
            handler.post(() -> {
                loading = false;
                if (!list.isEmpty()) {
                    show(list, ads);
                }
                if (!response.isFailure()) {
                    loaded = true;
                    page = 0;
                    state.setValue(list.isEmpty() ? DiscussionState.busy() : DiscussionState.idle());
                } else {
                    state.setValue(DiscussionState.error(response.getStatusCode(), DataManager.getErrorMessage(response.getStatusCode(), context)));
                }
            });
        });
    }

    private void show(List<Article> list, boolean ads) {
        cache = true;
        articleData.setValue(new ArrayList(list));
        final List rows = toRows(list);
        if (ads) {
            rows.add(Math.min(3, rows.size()), new CommentListItem(100));
            rows.add(Math.min(9, rows.size()), new CommentListItem(101));
            rows.add(Math.min(15, rows.size()), new CommentListItem(103));
        }
        if (!list.isEmpty()) {
            rows.add(new CommentListItem(PagingAdapter.TYPE_PROGRESS));
        }
        items.setValue(rows);
    }

    private static List toRows(List<Article> list) {
        final List rows = new ArrayList();
        for (Article article : list) {
            rows.add(new CommentListItem(1, article));
        }
        return rows;
    }

    @Override
    protected void onCleared() {
        executor.shutdownNow();
    }
}
