/*
 * A card that loads and shows the posts of one feed. setSourceInfo switches it to a Feed built
 * from a Feed.Source, and loadItems or refreshIfStale then start a LoadSourceTask on the
 * background executor. The task loads report info and the first page into that Feed. If the card
 * still holds the same Feed object, bind rebuilds the adapter rows and switches between the
 * content and empty layouts. The loading flag and the loadedAt time, shared by these methods, keep
 * loads from overlapping and decide when the data is stale. Taps on the title, back button and
 * avatar all go to one OnSourceClickListener.
 */
package cz.dornetix.reflex.ui.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.reflex.R;

import app.article.CommentListItem;
import app.article.Feed;
import app.cnc.BackgroundTask;
import app.data.DataManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ui.cards.PostDetailHolder;
import ui.cards.ViewHolderFactory;

/**
 * Card listing the items of a single feed.
 */
public class FeedView extends RelativeLayout implements View.OnClickListener
{
    private final SourceAdapter adapter = new SourceAdapter();
    private Feed feedSource;
    private TextView headerView;
    private TextView emptyTextView;
	private View subtitleView;
	private OnSourceClickListener listener;
    private RecyclerView feedRecyclerView;
    private View contentView;
    private View emptyView;
    private boolean loading = false;
    /**
     * 0 until a bind with comments, so the first staleness check counts as expired.
     */
    private long loadedAt = 0;

    public FeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	public void setListener (OnSourceClickListener value)
	{
		listener = value;
	}

	/**
	 * Inflates without attaching to parent; the root of view_feed must be a FeedView or the cast
	 * fails.
	 */
	public static FeedView create (Context context, ViewGroup parent) {

        return (FeedView)LayoutInflater.from(context).inflate(R.layout.view_feed, parent, false);
	}

	/**
	 * Rebuilds the rows from source before switching layouts and clears the loading flag.
	 */
	private void bind (Feed source)
    {
        feedSource = source;
        adapter.updateItems();
        loading = false;
		// A null or empty feed shows the empty layout, leaves the header text as it was and leaves
		// loadedAt unchanged.
		if (source == null || source.isCommentsEmpty())
        {
            contentView.setVisibility(GONE);
            emptyView.setVisibility(VISIBLE);
        }
        else
        {
            headerView.setText(source.getTitle());
            contentView.setVisibility(VISIBLE);
            emptyView.setVisibility(GONE);
            loadedAt = System.currentTimeMillis ();
        }
    }

	/**
	 * Switches to the given feed unless it is already shown.
	 */
	public void setSourceInfo (Feed.Source info)
	{
		// The same id returns early, which keeps the loaded comments and loadedAt.
		if (feedSource != null && info.getId () == feedSource.getId ())
			return;

		// A new Feed object fails the identity check in onPostExecute, so a result still pending
		// for the old feed is not bound. headerView must already exist, which onFinishInflate
		// ensures.
		feedSource = Feed.fromSource (info);
		headerView.setText (feedSource.getTitle ());
		// A load still running for the previous feed no longer blocks loading this one.
		loading = false;
	}

	public boolean hasSource ()
	{
		return feedSource != null;
	}

	/**
	 * Resumes content in the post holders currently laid out, without loading anything.
	 */
	public void refreshVisibleItems ()
	{
		adapter.refreshVisibleHolders ();
	}


    public void loadItems()
    {
        // The loading flag keeps loads of one feed from overlapping; it is cleared in bind, after
        // the task finishes, or when another feed is set.
        if (!loading && null != feedSource)
        {
            loading = true;
            new LoadSourceTask (feedSource, this).execute (BackgroundTask.EXECUTOR);
        }
    }

    /**
     * Stale means loaded more than 300 000 ms (5 minutes) ago. Loaded at t and called at t + 200
     * 000, it only resumes visible items; at t + 301 000, or with no comments, it reloads.
     */
    public void refreshIfStale () {
        if (null != feedSource) {
            long now = System.currentTimeMillis();
            long expired_after = 5 * 60 * 1000;

            if (feedSource.isCommentsEmpty() || now - loadedAt > expired_after)
                loadItems();
            else
                refreshVisibleItems();
        }
    }

	/**
	 * Shared by the title layout, back button and avatar; does nothing if no listener is set.
	 */
	@Override
	public void onClick (View v)
	{
		if (null != listener)
			listener.onSourceClick ();
	}

	public interface OnSourceClickListener
	{
		void onSourceClick ();
	}

	/**
	 * Looks up the child views here, so setSourceInfo and bind need a fully inflated card. The
	 * empty layout starts hidden.
	 */
	@Override
	protected void onFinishInflate ()
	{
		super.onFinishInflate ();
		feedRecyclerView = findViewById(R.id.recyclerView);
        contentView = findViewById(R.id.content_layout);
        emptyView = findViewById(R.id.empty_layout);
        headerView = findViewById(R.id.titleView);
        emptyTextView = findViewById (R.id.emptyView);
		subtitleView = findViewById (R.id.subtitleView);
        emptyView.setVisibility(GONE);

		LinearLayoutManager layoutManager = new LinearLayoutManager (getContext (), LinearLayoutManager.VERTICAL, false);
        feedRecyclerView.setLayoutManager(layoutManager);
        // Nested scrolling is turned off, so scrolling is left to an enclosing scrolling parent.
        feedRecyclerView.setNestedScrollingEnabled (false);
        feedRecyclerView.setAdapter(adapter);

        findViewById (R.id.titleLayout).setOnClickListener (this);
		findViewById (R.id.backButton).setOnClickListener (this);

		findViewById (R.id.avatarLayout).setOnClickListener (this);
	}

	/**
	 * Holds the view weakly so a pending load does not keep a detached card alive; if the view is
	 * gone, or shows another feed by now, nothing is bound.
	 */
	private static class LoadSourceTask extends BackgroundTask<Void, Void, Integer>
	{
		private final WeakReference view;
        /**
         * The Feed the view held when the task started; the loaded comments are written into this
         * object.
         */
        private final Feed feedSource;

		LoadSourceTask (Feed source, FeedView view)
		{
            feedSource = source;
			this.view = new WeakReference<> (view);
		}

		/**
		 * Returns -1 without loading if the view is already gone. A status of 0 from
		 * loadReportInfo leads to the page load. setComments then runs whatever the page status
		 * is, with the list that call filled, and the last status is returned.
		 */
		@Override
		protected Integer loadInBackground (Void... params)
		{
			FeedView fv = (FeedView) view.get ();
			if (fv != null)
			{
				ArrayList<Feed.Comment> res = new ArrayList<Feed.Comment> ();
				DataManager dm = DataManager.getInstance();
                int result = dm.loadReportInfo(feedSource).getStatusCode();

				if (result == 0)
				{
                    result = dm.loadReportPage (feedSource, feedSource.getFontSize (), res, null, null).getStatusCode();
                    feedSource.setComments (res);
				}
				return result;
			}
			return -1;
		}

		/**
		 * bind runs for any result code, but only if the view still holds this exact Feed. If the
		 * feed changed, setSourceInfo has already cleared loading.
		 */
		@Override
		protected void onPostExecute (Integer result)
		{
			super.onPostExecute (result);
            FeedView fv = (FeedView) view.get ();
			if (fv != null && fv.feedSource == feedSource)
				fv.bind (feedSource);
		}
	}


    /**
     * Its rows come only from updateItems, which gives them all key 31. Any other type falls back
     * to ViewHolderFactory.createFor.
     */
    private class SourceAdapter extends RecyclerView.Adapter {
        private ArrayList items = new ArrayList<>();

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from (parent.getContext());

            if (viewType == 31) {
                PostDetailHolder holder = PostDetailHolder.create (inflater, parent);
                // The margin dimension is cut to whole pixels by the int cast.
                holder.setHorizontalMargin ((int) (getResources ().getDimension (R.dimen.feed_card_margin)));
                return holder;
            }

            return ViewHolderFactory.createFor(parent);
        }

        @Override
        public int getItemViewType(int i) {
            CommentListItem item = (CommentListItem) items.get(i);
            return item.key;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            int type = getItemViewType(i);
            CommentListItem item = (CommentListItem) items.get(i);

            // Binding is skipped while no feed is set.
            if (type == 31 && null != feedSource) {
                PostDetailHolder view_holder = (PostDetailHolder) holder;
                view_holder.bind ((Feed.Comment) item.payload, feedSource);
            }
        }

        @Override
        public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            // Post content resumes when attached, caches a preview when detached and pauses when
            // recycled.
            if (holder instanceof PostDetailHolder)
                ((PostDetailHolder) holder).resumeContent();
        }

        @Override
		public void onViewDetachedFromWindow (@NonNull RecyclerView.ViewHolder holder)
		{
			super.onViewDetachedFromWindow (holder);
			if (holder instanceof PostDetailHolder)
				((PostDetailHolder) holder).cachePreview ();
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            if (holder instanceof PostDetailHolder)
                ((PostDetailHolder) holder).pauseContent();
        }

        /**
         * Wraps each comment in order under key 31; a null feed gives an empty list.
         */
        public void updateItems() {
            ArrayList<CommentListItem> items = new ArrayList<>();

            if (null != feedSource) {
                ArrayList<Feed.Comment> comments = feedSource.getComments ();

                for (int i = 0; i < comments.size (); i++)
                {
                    Feed.Comment comment = comments.get (i);
                    items.add (new CommentListItem (31, comment));
                }
            }

            this.items = items;
            notifyDataSetChanged();
        }

		/**
		 * Walks every adapter position; only positions with a laid-out PostDetailHolder resume.
		 */
		public void refreshVisibleHolders ()
		{
            for ( int i = 0 ; i < items.size() ; i++) {
                // Positions that are not currently laid out give no PostDetailHolder and are
                // skipped.
                RecyclerView.ViewHolder holder = feedRecyclerView.findViewHolderForAdapterPosition(i);
				if (holder instanceof PostDetailHolder)
					((PostDetailHolder) holder).resumeContent ();
            }
		}
	}
}
