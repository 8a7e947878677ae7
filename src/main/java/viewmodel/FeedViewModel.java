package viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.article.Feed;
import app.article.CommentListItem;
import app.cnc.ApiResponse;
import app.data.DataManager;
import base.PagingAdapter;
import state.DiscussionState;

/**
 * State of the online-feed screen: the feed (info and filters), its posts page by page as
 * CommentListItem rows (type 31 post, 1001 the trailing progress row while more pages may
 * follow) and the load state. Loads run one at a time off the main thread; a load started
 * for older filters is dropped when it ends.
 */
public class FeedViewModel extends ViewModel {

    /** Posts are loaded again when the last load is older than this (5 minutes). */
    private static final long STALE_AFTER = 5 * 60 * 1000;

    public final MutableLiveData<Object> state = new MutableLiveData<>();
    public final MutableLiveData<List> items = new MutableLiveData<>();
    public final MutableLiveData<List> page = new MutableLiveData<>();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Feed feed;
    private Feed.Tag tag;
    private Feed.Category category;
    private int pageIndex = 0;
    private int generation = 0;
    private boolean loading = false;
    private boolean empty = true;
    private long loadedAt = 0;

    public Feed getFeed() {
        return feed;
    }

    /** Sets the feed once and starts its first load; a feed already held is kept. */
    public void setFeed(Feed value) {
        if (feed != null) {
            return;
        }
        feed = value;
        reload(true);
    }

    public Feed.Tag getTag() {
        return tag;
    }

    public Feed.Category getCategory() {
        return category;
    }

    /** Null for either argument means that filter is not applied; the posts load again. */
    public void setFilter(Feed.Tag tag, Feed.Category category) {
        this.tag = tag;
        this.category = category;
        reload(true);
    }

    public boolean isEmpty() {
        return empty;
    }

    /**
     * Loads the feed info and its first page again: with the full loading state, or as a
     * pull-to-refresh (showLoading false).
     */
    public void reload(boolean showLoading) {
        if (feed == null) {
            return;
        }
        final int current = ++generation;
        loading = true;
        pageIndex = 0;
        state.setValue(showLoading ? DiscussionState.loading() : DiscussionState.refreshing());
        final Feed target = feed;
        final Feed.Tag tagFilter = tag;
        final Feed.Category categoryFilter = category;
        executor.execute(() -> {
            ApiResponse result = DataManager.getInstance().loadReportInfo(target);
            final ArrayList<Feed.Comment> comments = new ArrayList<>();
            if (result.isSuccess()) {
                result = DataManager.getInstance().loadReportPage(target, 0, comments, tagFilter, categoryFilter);
            }
            final ApiResponse response = result;
            postResult(current, () -> {
                if (response.isSuccess()) {
                    loadedAt = System.currentTimeMillis();
                    target.setComments(comments);
                    final List rows = toRows(comments);
                    empty = comments.isEmpty();
                    if (!empty) {
                        rows.add(new CommentListItem(PagingAdapter.TYPE_PROGRESS));
                    }
                    items.setValue(rows);
                    state.setValue(empty ? DiscussionState.busy() : DiscussionState.idle());
                } else {
                    state.setValue(DiscussionState.error(response.getStatusCode(), response.getMessage()));
                }
            });
        });
    }

    /** Loads the page after the last one; an empty page (also after an error) ends paging. */
    public void loadNextPage() {
        if (feed == null || loading) {
            return;
        }
        final int current = generation;
        loading = true;
        final int next = pageIndex + 1;
        final Feed target = feed;
        final Feed.Tag tagFilter = tag;
        final Feed.Category categoryFilter = category;
        executor.execute(() -> {
            final ArrayList<Feed.Comment> comments = new ArrayList<>();
            final ApiResponse response = DataManager.getInstance().loadReportPage(target, next, comments, tagFilter, categoryFilter);
            postResult(current, () -> {
                if (response.isSuccess()) {
                    pageIndex = next;
                    page.setValue(toRows(comments));
                } else {
                    page.setValue(new ArrayList());
                    state.setValue(DiscussionState.error(response.getStatusCode(), response.getMessage()));
                }
            });
        });
    }

    /** Loads the posts again when the last load is older than five minutes. */
    public void update() {
        if (feed != null && !loading && System.currentTimeMillis() - loadedAt > STALE_AFTER) {
            reload(false);
        }
    }

    private void postResult(int current, Runnable apply) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            if (current == generation) {
                loading = false;
                apply.run();
            }
        });
    }

    private static List toRows(List<Feed.Comment> comments) {
        final List rows = new ArrayList();
        for (Feed.Comment comment : comments) {
            rows.add(new CommentListItem(31, comment));
        }
        return rows;
    }

    @Override
    protected void onCleared() {
        executor.shutdownNow();
    }
}
