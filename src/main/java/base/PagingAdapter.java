package base;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A list adapter that loads pages: when its trailing progress row (view type 1001) comes into
 * view, or is still in view after a page, while more pages exist and none is loading, it asks for
 * the next page through onLoadMore() (also called onRefresh() by some lists). Row types a subclass
 * does not create get the progress row (1001) or an empty row from here.
 */
public abstract class PagingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_PROGRESS = 1001;

    private boolean hasMore;
    private boolean loading;
    private RecyclerView.ViewHolder progressRow;

    public boolean hasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        // After a page the progress row may still be showing: once the list is laid out, it asks
        // again.
        if (!loading && progressRow != null) {
            progressRow.itemView.post(this::loadMore);
        }
    }

    public void setLoadingMore(boolean loading) {
        setLoading(loading);
    }

    /** Asks for the next page. */
    protected void onLoadMore() {
    }

    /** The same request under the name the category list uses. */
    protected void onRefresh() {
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FrameLayout frame = new FrameLayout(parent.getContext());
        frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (viewType == TYPE_PROGRESS) {
            int pad = Math.round(16 * parent.getResources().getDisplayMetrics().density);
            frame.setPadding(0, pad, 0, pad);
            frame.addView(new ProgressBar(parent.getContext()),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        return new RecyclerView.ViewHolder(frame) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder.getItemViewType() == TYPE_PROGRESS) {
            progressRow = holder;
            loadMore();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder == progressRow) {
            progressRow = null;
        }
    }

    /** Asks for the next page while the progress row shows, more pages exist and none is loading. */
    private void loadMore() {
        if (progressRow != null && hasMore && !loading) {
            loading = true;
            // Posted: the request may change the list, which is not allowed during layout.
            progressRow.itemView.post(() -> {
                onLoadMore();
                onRefresh();
            });
        }
    }
}
