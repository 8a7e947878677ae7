/*
 * Shows one feed as a paged list of posts, with two filter chips, driven by a FeedViewModel.
 * onCreate finds the Feed in the intent or the saved state, finishing if there is none. It hands
 * the Feed to the view model and observes three of its streams: state goes to handleState, which
 * switches the refresh, loading, empty and error views; items replaces the adapter's list; page is
 * appended to it. A chip tap opens a SelectionFragment, and the chosen value reaches
 * viewModel.setFilter through applySelection, while closing a chip clears only that chip's part of
 * the filter. The inner adapter draws posts with PostDetailHolder, passes them the activity's
 * chromeClient, and sends link, image and attachment taps to other screens.
 */
package cz.dornetix.reflex.ui.feed;

import controller.FullscreenChromeClient;

import task.ArticleLoadTask;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.article.Article;
import app.article.ArticleSource;
import app.article.CommentListItem;
import app.article.Feed;
import app.article.Gallery;
import app.cnc.BackgroundTask;
import app.data.DataManager;
import app.download.AccessUtils;
import app.download.Analytics;
import app.download.AppSettings;
import app.ui.binding.FilterListBinding;

import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ui.article.ArticleActivity;
import cz.dornetix.reflex.ui.common.FilterChip;
import cz.dornetix.reflex.ui.gallery.PhotoGalleryActivity;
import cz.dornetix.reflex.ui.purchase.PurchaseActivity;
import cz.dornetix.reflex.ui.video.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import state.DiscussionState;

import base.BaseActivity;

import base.PagingAdapter;

import viewmodel.FeedViewModel;

import ui.cards.PostDetailHolder;

public class FeedActivity extends BaseActivity implements FilterChip.FilterChipListener
{
	/**
	 * Built in onCreate from the content frame and the header. Back presses are offered to it
	 * first, and every post holder the adapter creates receives it.
	 */
	private FullscreenChromeClient chromeClient;
	private FilterListBinding binding;
	/**
	 * Holds the feed and the current tag and category; the activity reads them back from here
	 * instead of keeping its own copies.
	 */
	private FeedViewModel viewModel;
    /**
     * Exists from construction, so onCreate can attach it to the RecyclerView before the
     * view-model observers start feeding it.
     */
    private final FeedAdapter adapter = new FeedAdapter ();

	/**
	 * Receives the system bar insets. The top inset becomes a top margin on the coordinator and
	 * padding on the header, and the bottom inset becomes padding on both the header and the list.
	 */
	@Override
	protected void applyInsets (int top, int bottom)
	{
		super.applyInsets (top, bottom);
		// Offset the coordinator by the top inset
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) binding.coordinator.getLayoutParams ();
		params.topMargin = top;
		// The negative bottom margin balances the top margin, so the coordinator is moved down by
		// top rather than losing that much height.
		params.bottomMargin = -top;
		binding.headerLayout.setPadding (0, top, 0, bottom);

		// 32 dp converted to pixels with the system display density; at density 2.0 this is 64 px.
		int headerPadding = (int) (32 * Resources.getSystem ().getDisplayMetrics ().density);
		int listPadding = getResources ().getDimensionPixelSize (R.dimen.list_spacing);
		// Bottom padding is the bottom inset plus the header padding. At density 3 with a 48 px
		// inset, the last row clears the bottom by 48 + 96 = 144 px.
		binding.recyclerView.setPadding (0, listPadding, 0, bottom + headerPadding);
	}

	/**
	 * Each chip opens its own picker, and both pickers use the fragment tag "fr_slct". Nothing
	 * opens if the activity is not alive or the view model has no feed yet.
	 */
	@Override
	public void onChipClick (FilterChip chip)
	{
		if (AppSettings.isAlive (this))
		{
			if (chip.equals (binding.secondFilter))
			{
				Feed feed = viewModel.getFeed ();
				if (feed != null)
				{
					// The second chip picks one of the related tags and keeps the current
					// category.
					ArrayList<Feed.Tag> tags = feed.getRelated ();
					SelectionFragment fragment =
							SelectionFragment.newSourcePicker (getString (R.string.feed_pick_source), tags, index -> {
								// index is a position in tags, the same list the picker's labels
								// were built from, so the two line up.
								Feed.Tag source = tags.get (index);
								binding.secondFilter.setLabel (source.getText (), true);
								applySelection (source, viewModel.getCategory ());
							});

					fragment.show (getSupportFragmentManager (), "fr_slct");
				}
			}

			if (chip.equals (binding.firstFilter))
			{
				Feed feed = viewModel.getFeed ();
				if (feed != null)
				{
					// The first chip picks one of the active categories and keeps the current tag.
					ArrayList<Feed.Category> categories = feed.getActiveFilters ();
					SelectionFragment fragment =
							SelectionFragment.newCategoryPicker (getString (R.string.feed_pick_category), categories,
									index -> {
										Feed.Category category = categories.get (index);
										binding.firstFilter.setLabel (category.getName (), true);
										applySelection (viewModel.getTag (), category);
									});

					fragment.show (getSupportFragmentManager (), "fr_slct");
				}
			}
		}
	}

	/**
	 * Clears only the part of the filter that belongs to the closed chip. With tag T and category
	 * C, closing the first chip calls setFilter(T, null), and closing the second calls
	 * setFilter(null, C).
	 */
	@Override
	public void onChipClose (FilterChip chip)
	{
		Feed.Tag tag = viewModel.getTag ();
		Feed.Category category = viewModel.getCategory ();

		if (chip.equals (binding.secondFilter))
			tag = null;
		if (chip.equals (binding.firstFilter))
			category = null;
		viewModel.setFilter (tag, category);
		scrollToTop ();
	}

	/**
	 * chromeClient gets Back first; the default navigation runs only when handleBack returns
	 * false.
	 */
	@Override
	public void onNavigateBack ()
	{
		if (!chromeClient.handleBack ())
			super.onNavigateBack ();
	}

	/**
	 * Hides the title and subtitle on every call. While loading, both chips are disabled and the
	 * list gives way to the progress indicator. Leaving loading shows the list again but does not
	 * re-enable the chips; only updateHeader does that.
	 */
	public void setLoading (boolean loading)
	{
		binding.subtitleView.setVisibility (View.GONE);
		binding.titleView.setVisibility (View.GONE);
		if (loading)
		{
			binding.secondFilter.setEnabled (false);
			binding.firstFilter.setEnabled (false);
			binding.recyclerView.setVisibility (View.GONE);
			binding.progressIndicator.setVisibility (View.VISIBLE);
		}
		else
		{
			binding.recyclerView.setVisibility (View.VISIBLE);
			binding.progressIndicator.setVisibility (View.GONE);
		}
	}

	/**
	 * The view model is asked to update on stop as well as in onResume.
	 */
	@Override
	protected void onStopped ()
	{
		super.onStopped ();
		viewModel.update ();
	}

	public void setRefreshEnabled (boolean enabled)
	{
		binding.refreshLayout.setEnabled (enabled);
	}

	/**
	 * Always hides the progress indicator. A msg_id of 0 changes nothing else, so the list keeps
	 * whatever visibility it had. Any other id replaces the list with the error text.
	 */
	public void showEmptyState (int msg_id)
	{
		binding.progressIndicator.setVisibility (View.GONE);
		if (msg_id != 0)
		{
			binding.subtitleView.setText (DataManager.getErrorMessage (msg_id, this));
			binding.subtitleView.setVisibility (View.VISIBLE);
			binding.recyclerView.setVisibility (View.GONE);
			binding.titleView.setVisibility (View.GONE);
		}
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		Intent intent = getIntent ();
		// The feed comes from the "fed" parcelable if present; otherwise it is built from "fid"
		// and "fnm", and only when the id is above 0.
		Feed feed = intent.getParcelableExtra ("fed");
		if (feed == null)
		{
			int id = intent.getIntExtra ("fid", 0);
			String title = intent.getStringExtra ("fnm");

			if (id > 0)
				feed = Feed.create (id, title);
		}

		if (savedInstanceState != null)
		{
			// A Feed stored in the saved state under "fed" overrides the one taken from the
			// intent.
			Feed state_feed = savedInstanceState.getParcelable ("fed");
			if (state_feed != null)
				feed = state_feed;
		}

		if (feed == null)
		{
			// With no feed the activity finishes before any view exists; the return stops the
			// binding and view-model setup below from running.
			finish ();
			return;
		}

		binding = FilterListBinding.inflate (getLayoutInflater ());
		setContentView (binding.getRoot ());
		setupInsets (binding.getRoot ());

		setSupportActionBar (binding.toolbar);
		setupActionBar (getSupportActionBar ());
		binding.emptyView.setText (feed.getTitle ());
		// Created before the adapter can make any holder, because onCreateViewHolder passes it to
		// each post holder.
		chromeClient = FullscreenChromeClient.create (binding.contentFrame, binding.headerLayout, this);
		chromeClient.setEnabledListener (binding.subtitleView::setEnabled);
		binding.subtitleView.setVisibility (View.GONE);

		binding.refreshLayout.setColorSchemeColors (ContextCompat.getColor (this, R.color.refresh_indicator));
		binding.refreshLayout.setOnRefreshListener (this::refreshFeed);
		binding.recyclerView.setLayoutManager (new LinearLayoutManager (this));
		binding.recyclerView.setAdapter (adapter);
		binding.titleView.setVisibility (View.GONE);

		binding.secondFilter.listener = this;
		binding.firstFilter.listener = this;
		// ViewModelProvider hands back the same view model after a configuration change, and
		// setFeed is called on it every time.
		viewModel = new ViewModelProvider (this).get (FeedViewModel.class);
		viewModel.setFeed (feed);

		// The observers are bound to the activity's lifecycle, so callbacks arrive only while it
		// is active.
		viewModel.state.observe (this, state -> handleState ((DiscussionState) state));
		viewModel.items.observe (this, adapter::setItems);
		viewModel.page.observe (this, adapter::appendPage);

		updateHeader ();
		// Only a recreated activity calls reload here; a fresh launch makes no reload call in
		// onCreate.
		if (savedInstanceState != null)
			viewModel.reload (true);
	}

	/**
	 * Pull-to-refresh stays enabled only in the refreshing, empty and busy states. setRefreshing
	 * runs after that because it ignores true while the layout is disabled. For an ErrorState with
	 * items already shown, a snackbar appears and refresh is turned back on, since the first call
	 * disabled it for that state.
	 */
	private void handleState (DiscussionState state)
	{
		boolean is_refreshing = state instanceof DiscussionState.RefreshingState;
		setRefreshEnabled (is_refreshing || state instanceof DiscussionState.EmptyState ||
						   state instanceof DiscussionState.BusyState);
		setRefreshing (is_refreshing);
		setLoading (state instanceof DiscussionState.LoadingState);

		if (state instanceof DiscussionState.EmptyState)
		{
			binding.recyclerView.setVisibility (View.VISIBLE);
			updateHeader ();
		}
		else if (state instanceof DiscussionState.BusyState)
		{
			binding.titleView.setVisibility (View.VISIBLE);
			updateHeader ();
		}
		else if (state instanceof DiscussionState.ErrorState)
		{
			updateHeader ();
			DiscussionState.ErrorState error = (DiscussionState.ErrorState) state;
			// With no items the error replaces the list; otherwise the list stays and the error
			// shows as a snackbar.
			if (viewModel.isEmpty ())
				showEmptyState (error.code);
			else
			{
				showMessage (error.code);
				setRefreshEnabled (true);
			}
		}
	}

	private void showMessage (int id)
	{
		// A null message shows no snackbar.
		String msg = DataManager.getErrorMessage (id, getApplicationContext ());
		if (msg != null)
			AppSettings.showSnackbar (msg, binding.coordinator);
	}

	/**
	 * Scrolls to the top so the newly filtered list opens at its first row.
	 */
	private void applySelection (Feed.Tag tag, Feed.Category category)
	{
		viewModel.setFilter (tag, category);
		scrollToTop ();
	}

	private void scrollToTop ()
	{
		LinearLayoutManager layoutManager = (LinearLayoutManager) binding.recyclerView.getLayoutManager ();
		if (layoutManager != null)
			layoutManager.scrollToPosition (0);
	}

	private void refreshFeed ()
	{
		viewModel.reload (false);
	}

	/**
	 * true is applied only while the layout is enabled. false is always applied, so a spinner can
	 * be stopped even after refresh was disabled.
	 */
	private void setRefreshing (boolean refresh)
	{
		if (!refresh || binding.refreshLayout.isEnabled ())
			binding.refreshLayout.setRefreshing (refresh);
	}

	/**
	 * Passes only the id and title. onCreate rebuilds the Feed from them and finishes if the id is
	 * 0 or below.
	 */
	public static void start (Feed.Source source, Activity activity)
	{
		if (AppSettings.isAlive (activity))
		{
			Intent intent = new Intent (activity, FeedActivity.class);
			intent.putExtra ("fid", source.getId ());
			intent.putExtra ("fnm", source.getTitle ());
			activity.startActivity (intent);
		}
	}

	@Override
	protected void onResume ()
	{
		super.onResume ();
		viewModel.update ();
		Analytics.trackScreen ("OnlineFeed", this);
	}

	/**
	 * Expects the feed set in onCreate. The first chip is enabled when the feed has an active
	 * filter, and the second when it has related tags. A chip's label is set only while a
	 * selection exists.
	 */
	private void updateHeader ()
	{
		Feed feed = viewModel.getFeed ();
		binding.emptyView.setText (feed.getTitle ());
		binding.firstFilter.setEnabled (feed.hasActiveFilter ());
		if (viewModel.getCategory () != null)
			binding.firstFilter.setLabel (viewModel.getCategory ().getName (), true);
		binding.secondFilter.setEnabled (!feed.getRelated ().isEmpty ());
		if (viewModel.getTag () != null)
			binding.secondFilter.setLabel (viewModel.getTag ().getText (), true);
	}

	/**
	 * Holds a raw list of CommentListItem. Rows with key 31 are created here as PostDetailHolder,
	 * and any other key falls through to PagingAdapter.
	 */
	private class FeedAdapter extends PagingAdapter implements PostDetailHolder.PostDetailListener
	{
		private List items = new ArrayList ();

		@Override
		public int getItemCount ()
		{
			return items.size ();
		}

		@Override
		public int getItemViewType (int position)
		{
			CommentListItem wrapper = (CommentListItem) items.get (position);
			// Every element must be a CommentListItem, since its key serves directly as the view
			// type.
			return wrapper.key;
		}


		@Override
		public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
		{
			LayoutInflater inflater = LayoutInflater.from (parent.getContext ());
			switch (viewType)
			{
				case 31:

					PostDetailHolder holder = PostDetailHolder.create (inflater, parent);
					// Each post holder shares the activity's chromeClient and reports taps back to
					// this adapter.
					return holder.setChromeClient (chromeClient).setListener (this);
			}
			return super.onCreateViewHolder (parent, viewType);
		}

		@Override
		public void onBindViewHolder (RecyclerView.ViewHolder holder, int position)
		{
			int type = getItemViewType (position);
			CommentListItem wrapper = (CommentListItem) items.get (position);

			// Only view type 31 is bound here; other rows get no binding in this method.
			switch (type)
			{
				case 31:
				{
					PostDetailHolder view_holder = (PostDetailHolder) holder;
					Feed.Comment item = (Feed.Comment) wrapper.payload;
					Feed feed = viewModel.getFeed ();
					view_holder.bind (item, feed);
				}
			}
		}

		@Override
		public void onViewAttachedToWindow (@NonNull RecyclerView.ViewHolder holder)
		{
			super.onViewAttachedToWindow (holder);
			// Post content resumes when attached, caches a preview when detached and pauses when
			// recycled.
			if (holder instanceof PostDetailHolder)
				((PostDetailHolder) holder).resumeContent ();
		}

		@Override
		public void onViewDetachedFromWindow (@NonNull RecyclerView.ViewHolder holder)
		{
			super.onViewDetachedFromWindow (holder);
			if (holder instanceof PostDetailHolder)
				((PostDetailHolder) holder).cachePreview ();
		}

		@Override
		public void onViewRecycled (@NonNull RecyclerView.ViewHolder holder)
		{
			super.onViewRecycled (holder);
			if (holder instanceof PostDetailHolder)
				((PostDetailHolder) holder).pauseContent ();
		}

		@Override
		protected void onLoadMore ()
		{
			super.onLoadMore ();
			// After the base class bookkeeping, asks the view model for the next page. The page
			// arrives through the page observer in appendPage.
			viewModel.loadNextPage ();

		}

		/**
		 * Example: with items [A, B, P], where P is the progress item at 2, the page [C, D] is
		 * inserted at 2, giving [A, B, C, D, P]. The page is not empty, so hasMore stays true and
		 * P remains. An empty page with P at 2 inserts nothing, sets hasMore false and removes the
		 * item at 2 + 0, which is P. Without a placeholder the page goes at the end and nothing is
		 * removed.
		 */
		void appendPage (List page)
		{
			// Insert the page before the progress item, if there is one
			int position = CommentListItem.indexOfKey (items, TYPE_PROGRESS);

			boolean has_placeholder = position >= 0;
			if (!has_placeholder)
				position = items.size ();
			items.addAll (position, page);
			notifyItemRangeInserted (position, page.size ());
			setHasMore (!page.isEmpty ());
			setLoadingMore (false);
			if (!hasMore () && has_placeholder)
			{
				items.remove (position + page.size ());
				notifyItemRemoved (position + page.size ());
			}

		}

		@Override
		public void onImageClicked (Gallery gallery, int currentItem, Feed.Comment comment)
		{
			// Opens the gallery at the tapped image; the comment is not used.
			PhotoGalleryActivity.open (gallery, currentItem, FeedActivity.this);
		}

		void setItems (List items)
		{
			// Keeps the given list object itself, so appendPage later inserts into that same list.
			this.items = items;
			// An empty list turns paging off.
			setHasMore (!items.isEmpty ());
			// A new list starts paging afresh; a page request of the old list may have been dropped.
			setLoadingMore (false);
			notifyDataSetChanged ();
		}

		@Override
		public void onUrlClicked (String link, @NonNull Feed.Comment comment)
		{
			// A link that parses to a positive article id opens that article. Otherwise the link
			// is tried as an internal link, and only if that returns false is it opened
			// externally.
			int article_id = AppSettings.parseArticleId (link);
			if (article_id > 0)
				ArticleActivity.openArticle (new Article (article_id), FeedActivity.this);
			else if (!AppSettings.openInternalLink (link, FeedActivity.this))
				AppSettings.openExternalLink (link, FeedActivity.this);
		}

		@Override
		public void onAttachmentClicked (@NonNull ArticleSource src, Feed.Comment comment)
		{
			// A paid source without a subscription opens the purchase screen. Otherwise a source
			// with videos opens the player, and any other source is loaded by an ArticleLoadTask
			// on the background executor.
			if (src.isPaid () && !AccessUtils.hasSubscription (FeedActivity.this))
				PurchaseActivity.openScreen (FeedActivity.this);
			else if (src.hasVideos ())
				VideoPlayerActivity.start (src, FeedActivity.this);
			else
				new ArticleLoadTask (src, FeedActivity.this).execute (BackgroundTask.EXECUTOR);
		}

		@Override
		public void onPostBound (@NonNull Feed.Comment comment, @NonNull PostDetailHolder holder)
		{

		}
	}

}
