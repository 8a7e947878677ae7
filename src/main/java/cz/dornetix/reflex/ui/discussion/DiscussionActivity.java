/*
 * Shows one discussion's comments in a list the user can swipe to refresh, and lets a signed-in
 * user write, reply to, rate, edit and report them. onCreate builds the views and observes the
 * view model's state, items, itemChanges and messages. The list that the view model publishes is
 * the same object the inner adapter then edits in place, for example when it moves the composer
 * row under a comment. Sending and rating run as background tasks that hold the activity and the
 * row only through weak references, and check that the activity is alive before calling the
 * network and again before updating the UI. Between onResume and onPause the activity is
 * registered with VoucherDialogs, and each update it receives makes the view model re-check the
 * login row.
 */
package cz.dornetix.reflex.ui.discussion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.article.CommentListItem;
import app.article.Discussion;
import app.article.Post;
import app.cnc.BackgroundTask;
import app.cnc.ScreenUtils;
import app.data.DataManager;
import app.data.ForumManager;
import app.download.Analytics;
import app.download.AppSettings;
import app.download.VoucherDialogs;
import app.ui.binding.ButtonCardBinding;
import app.ui.binding.ListWithToolbarBinding;
import cz.dornetix.login.LoginManager;
import cz.dornetix.reflex.R;
import state.DiscussionState;
import base.BaseActivity;
import ui.cards.ActionCardHolder;
import ui.cards.CommentInputHolder;
import ui.cards.ViewHolderFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DiscussionActivity extends BaseActivity implements VoucherDialogs.UpdateListener {
    /**
     * Created together with the activity and attached to the recycler in onCreate. Its row list is
     * replaced on every items emission.
     */
    private final CommentAdapter adapter = new CommentAdapter();
    private ListWithToolbarBinding binding;
    private DiscussionViewModel viewModel;
    /**
     * Set and cleared only by adjustForKeyboard, from the visible height compared against the
     * keyboard threshold.
     */
    private boolean keyboardShown = false;
    
    /**
     * Hides the soft keyboard using the window token of the focused view. If no view has focus,
     * the keyboard is left as it is.
     */
    private void hideKeyboard() {
        final View view = getCurrentFocus();
        if(view != null) {
            final InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if(manager != null) {
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
    
    /**
     * Click handler of the retry button in the error header. It asks the view model to rebuild the
     * rows, which brings back the composer or the login card.
     */
    private void onWriteClicked(View view) {
        viewModel.showComposer();
    }
    
    /**
     * The swipe gesture reloads with refreshComments(false), while the very first load in
     * reloadItems passes true.
     */
    private void onRefresh() {
        viewModel.refreshComments(false);
    }
    
    private void showMessage(String message) {
        AppSettings.showSnackbar(message, binding.coordinator);
    }
    
    /**
     * Resizes the root to the visible window area plus the coordinator's top margin and the
     * recycler's bottom padding. Both of those extras come from the insets set in
     * applyWindowInsets. Example: a visible frame of 1200 px, a margin of 80 and padding of 40
     * give 1320. If the root is 1900 tall, its height becomes 1320 and a new layout pass is
     * requested.
     */
    private void adjustForKeyboard(View rootView) {
        final Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) binding.coordinator.getLayoutParams();
        final int totalHeight = r.bottom - r.top + params.topMargin + binding.itemsRecycler.getPaddingBottom();
        final int threshold = ScreenUtils.getKeyboardThreshold(this);
        // A mismatch only resizes the root. The keyboard flag is updated on the following layout
        // pass, once the heights agree. Example: with a threshold of 1500, a root of 1320 marks
        // the keyboard as shown.
        if(rootView.getHeight() != totalHeight) {
            rootView.getLayoutParams().height = totalHeight;
            rootView.requestLayout();
        }
        else {
            if(totalHeight < threshold && !keyboardShown) {
                keyboardShown = true;
            }
            if(totalHeight >= threshold && keyboardShown) {
                keyboardShown = false;
            }
        }
    }
    
    /**
     * Turning the spinner off is always applied. Turning it on is applied only when
     * binding.swipeRefreshLayout.isRefreshing() returns true.
     */
    private void setRefreshing(boolean refreshing) {
        if(!refreshing || binding.swipeRefreshLayout.isRefreshing()) {
            binding.swipeRefreshLayout.setRefreshing(refreshing);
        }
    }
    
    /**
     * Maps a view-model state onto the refresh control, the progress header and the error
     * feedback. Refreshing is allowed only in the loading, empty and busy states, and an error
     * state re-enables it only when comments are already on screen.
     */
    private void onStateChanged(DiscussionState state) {
        final boolean loading = state instanceof DiscussionState.LoadingState;
        final boolean idle = state instanceof DiscussionState.EmptyState;
        final boolean busy = state instanceof DiscussionState.BusyState;
        setRefreshEnabled(loading || idle || busy);
        setRefreshing(loading);
        // This call runs for every state and hides the header's text, icon and retry button. The
        // error branch below therefore has to come after it to show them again.
        setProgressVisible(state instanceof DiscussionState.ProgressState);
        if(state instanceof DiscussionState.EmptyState) {
            binding.itemsRecycler.setVisibility(View.VISIBLE);
        }
        else if(state instanceof DiscussionState.ErrorState) {
            final int code = ((DiscussionState.ErrorState) state).code;
            // With no comments loaded, the error fills the screen through the header. Otherwise
            // the list stays visible and the error appears as a snackbar.
            if(viewModel.hasNoComments()) {
                showErrorCode(code);
            }
            else {
                showError(code);
                setRefreshEnabled(true);
            }
        }
    }
    
    /**
     * The listener runs after every global layout pass of the root, including the pass triggered
     * by its own requestLayout in adjustForKeyboard.
     */
    private void listenForKeyboard(View rootView) {
        ViewTreeObserver observer = rootView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(() -> adjustForKeyboard(rootView));
    }
    
    /**
     * Does nothing when no network is available. The two extras are read back in onCreate under
     * the same keys.
     */
    public static void start(String articleTitle, int discussionId, Activity activity) {
        if(AppSettings.isNetworkAvailable(activity)) {
            final Intent intent = new Intent(activity, DiscussionActivity.class);
            intent.putExtra("disid", discussionId);
            intent.putExtra("artttl", articleTitle);
            activity.startActivity(intent);
        }
    }
    
    /**
     * If DataManager has no message for the code, nothing is shown.
     */
    private void showError(int code) {
        final String message = DataManager.getErrorMessage(code, getApplicationContext());
        if(message != null) AppSettings.showSnackbar(message, binding.coordinator);
    }
    
    /**
     * The top inset becomes the coordinator's top margin, and the bottom inset is added to the
     * recycler's bottom padding. adjustForKeyboard adds both back when it computes the root
     * height.
     */
    @Override
    protected void applyWindowInsets(int topInset, int bottomInset) {
        super.applyWindowInsets(topInset, bottomInset);
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) binding.coordinator.getLayoutParams();
        params.topMargin = topInset;
        final int padding = getResources().getDimensionPixelSize(R.dimen.comments_recycler_padding);
        binding.itemsRecycler.setPadding(0, padding, 0, padding + bottomInset);
    }
    
    /**
     * Besides the base reload, rebuilds the rows. Before any rows exist, this loads the thread
     * instead.
     */
    @Override
    protected void reloadComments() {
        super.reloadComments();
        viewModel.reloadItems();
    }
    
    /**
     * Called by VoucherDialogs while this activity is the registered listener, which is between
     * onResume and onPause.
     */
    @Override
    public void onUpdate() {
        viewModel.updateLoginState();
    }
    
    public void setImage(int resource) {
        binding.errorState.stateIcon.setImageResource(resource);
    }
    
    /**
     * The header's text, icon and retry button are always hidden first. The header is then either
     * reduced to the spinner or hidden entirely.
     */
    public void setProgressVisible(boolean visible) {
        binding.errorState.stateText.setVisibility(View.GONE);
        binding.errorState.stateIcon.setVisibility(View.GONE);
        binding.errorState.retryButton.setVisibility(View.GONE);
        if(visible) {
            binding.errorState.getRoot().setVisibility(View.VISIBLE);
            binding.errorState.stateProgress.setVisibility(View.VISIBLE);
        }
        else {
            binding.errorState.getRoot().setVisibility(View.GONE);
            binding.errorState.stateProgress.setVisibility(View.GONE);
        }
    }
    
    /**
     * The icon is shown only if a drawable was already set, so setImage has to run before this
     * call. An empty or null text hides the whole header.
     */
    public void setEmptyText(String text) {
        binding.errorState.stateText.setText(text);
        if(TextUtils.isEmpty(text)) {
            binding.errorState.stateText.setVisibility(View.GONE);
            binding.errorState.stateIcon.setVisibility(View.GONE);
            binding.errorState.getRoot().setVisibility(View.GONE);
        }
        else {
            binding.errorState.stateText.setVisibility(View.VISIBLE);
            binding.errorState.stateIcon.setVisibility(binding.errorState.stateIcon.getDrawable() != null ? View.VISIBLE : View.GONE);
            binding.errorState.getRoot().setVisibility(View.VISIBLE);
        }
    }
    
    public void setRefreshEnabled(boolean enabled) {
        binding.swipeRefreshLayout.setEnabled(enabled);
    }
    
    /**
     * Code 0 hides the header. Code -3 shows the login icon with no retry button, and every other
     * nonzero code shows the comment icon with the retry button, whose click rebuilds the rows.
     */
    public void showErrorCode(int errorCode) {
        binding.errorState.stateProgress.setVisibility(View.GONE);
        if(errorCode != 0) {
            final String message = DataManager.getErrorMessage(errorCode, this);
            final boolean showButton;
            if(errorCode == -3) {
                setImage(R.drawable.ic_user_login);
                showButton = false;
            }
            else {
                setImage(R.drawable.ic_comment);
                showButton = true;
            }
            setEmptyText(message);
            binding.errorState.retryButton.setVisibility(showButton ? View.VISIBLE : View.GONE);
        }
        else {
            binding.errorState.getRoot().setVisibility(View.GONE);
        }
    }
    
    /**
     * Sets up the layout, insets, toolbar, keyboard handling and refresh control first, then
     * connects the adapter to the view model's live data. A missing discussion id ends the
     * activity right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int discussionId = getIntent().getIntExtra("disid", 0);
        // getIntExtra falls back to 0 when the extra is absent, so 0 is treated as having no
        // discussion to show.
        if(discussionId != 0) {
            final String articleTitle = getIntent().getStringExtra("artttl");
            final Discussion discussion = new Discussion(discussionId);
            binding = ListWithToolbarBinding.inflate(getLayoutInflater());
            setContentView(binding.getRoot());
            setupInsets(binding.getRoot());
            setSupportActionBar(binding.toolbar);
            setupActionBar(getSupportActionBar());
            setTitle(R.string.comments);
            // The adjust-resize mode makes the window shrink when the keyboard opens, and the
            // layout listener then fits the root to the smaller frame.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            listenForKeyboard(binding.getRoot());
            binding.errorState.retryButton.setOnClickListener(this::onWriteClicked);
            binding.errorState.getRoot().setVisibility(View.GONE);
            binding.swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.brand_primary));
            binding.swipeRefreshLayout.setOnRefreshListener(this::onRefresh);
            // The recycler restores its saved scroll position only once the adapter has rows,
            // because the list starts empty.
            adapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
            binding.itemsRecycler.setLayoutManager(new LinearLayoutManager(this));
            binding.itemsRecycler.setAdapter(adapter);
            // The provider hands back the same view model after a configuration change, and setup
            // then keeps the discussion it already holds.
            viewModel = new ViewModelProvider(this).get(DiscussionViewModel.class);
            viewModel.setup(discussion, articleTitle);
            viewModel.state.observe(this, state -> onStateChanged((DiscussionState) state));
            // The adapter keeps this list object itself. Its in-place edits and those made by
            // updateLoginState therefore act on the same list.
            viewModel.items.observe(this, items -> adapter.setItems((List) items));
            viewModel.itemChanges.observe(this, item -> adapter.applyItemChange((CommentListItem) item));
            viewModel.messages.observe(this, message -> showMessage((String) message));
        }
        else {
            finish();
        }
    }
    
    /**
     * Unregisters from VoucherDialogs, the counterpart of the registration in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        VoucherDialogs.getInstance().removeListener(this);
    }
    
    /**
     * Every return to the screen rebuilds or loads the rows, so a login made in another screen
     * takes effect here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        VoucherDialogs.getInstance().setListener(this);
        viewModel.reloadItems();
        Analytics.logScreenView("Discussion", this);
    }
    
    /**
     * Renders the view model's rows and moves the single composer row. Login, send and rate
     * requests from the row holders come through the listener methods.
     */
    private class CommentAdapter extends RecyclerView.Adapter implements ActionCardHolder.ActionListener, CommentInputHolder.CommentInputListener {
        private List items = new ArrayList<>();
        /**
         * The composer row currently in the list, found by key 10 in setItems or created when the
         * composer moves. It can still point to a row that has just been removed.
         */
        private CommentListItem composerItem;
        
        private void openLogin(View view) {
            LoginManager.startLogin(DiscussionActivity.this);
        }
        
        /**
         * Menu id 0 opens the report sheet and id 1 opens the edit sheet, matching the ids added
         * in onAlternateActionRequested.
         */
        private boolean onMenuItemClick(Post comment, ActionCardHolder row, MenuItem menuItem) {
            final int id = menuItem.getItemId();
            if(id == 0) openReportDialog(comment, row);
            if(id == 1) openEditDialog(comment, comment.message);
            return true;
        }
        
        private void openEditDialog(Post comment, String message) {
            CommentEditFragment.newInstance(comment).show(getSupportFragmentManager(), "fr_cmet");
        }
        
        private void openReportDialog(Post comment, ActionCardHolder row) {
            CommentReportFragment.newInstance(comment).show(getSupportFragmentManager(), "fr_cmrp");
        }
        
        /**
         * Removes the composer row, if present, and restores the tag of the row above it. Only a
         * reply composer tagged 3 changes its neighbour: 1 goes back to 0 and 2 goes back to 3,
         * undoing what onOverflowRequested set.
         */
        private void removeComposer() {
            final int oldPosition = items.indexOf(composerItem);
            if(oldPosition >= 0) {
                items.remove(oldPosition);
                notifyItemRemoved(oldPosition);
                if(oldPosition > 0) {
                    // Restore the connector style of the comment the composer was attached to.
                    final CommentListItem item = (CommentListItem) items.get(oldPosition - 1);
                    if(composerItem.value == 3) {
                        if(item.value == 1) {
                            item.value = 0;
                            notifyItemChanged(oldPosition - 1);
                        }
                        if(item.value == 2) {
                            item.value = 3;
                            notifyItemChanged(oldPosition - 1);
                        }
                    }
                }
            }
        }
        
        @Override
        public int getItemCount() {
            return items.size();
        }
        
        /**
         * The row key is used directly as the view type: 9 comment, 10 composer, 11 login card, 12
         * text card.
         */
        @Override
        public int getItemViewType(int position) {
            final CommentListItem item = (CommentListItem) items.get(position);
            return item.key;
        }
        
        /**
         * Only comment and composer rows take data. The login card and the text card are fixed
         * content.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final int type = getItemViewType(position);
            final CommentListItem item = (CommentListItem) items.get(position);
            if(type == 10) {
                ((CommentInputHolder) holder).bindItem(item.payload != null ? (Post) item.payload : null, LoginManager.getUser(), item.value);
            }
            if(type == 9) {
                ((ActionCardHolder) holder).bindItem((Post) item.payload, item.value);
            }
        }
        
        /**
         * The login card's button starts the login flow. Any unknown type falls back to
         * ViewHolderFactory.createFor.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if(viewType == 11) {
                final ButtonCardBinding binding = ButtonCardBinding.inflate(inflater, parent, false);
                binding.button.setOnClickListener(this::openLogin);
                return ViewHolderFactory.wrap(binding.getRoot());
            }
            else if(viewType == 12) {
                return ViewHolderFactory.wrap(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_text, parent, false));
            }
            else if(viewType == 10) {
                return CommentInputHolder.create(inflater, parent).setListener(this);
            }
            else if(viewType == 9) {
                return ActionCardHolder.create(inflater, parent).setListener(this);
            }
            else {
                return ViewHolderFactory.createFor(parent);
            }
        }
        
        /**
         * The key selects the notification and the value is the row position. Example:
         * updateLoginState posts key 9000 with value 0, which rebinds the header row.
         */
        void applyItemChange(CommentListItem item) {
            switch(item.key) {
                case 9000 -> notifyItemChanged(item.value);
                case 9001 -> notifyItemInserted(item.value);
                case 9002 -> notifyItemRemoved(item.value);
            }
        }
        
        /**
         * The list is kept as given, not copied, and the current composer row is looked up in it.
         */
        void setItems(List items) {
            this.items = items;
            composerItem = CommentListItem.findByKey(items, 10);
            notifyDataSetChanged();
        }
        
        /**
         * Returns the composer to the top of the list. If it is already at position 0, nothing
         * changes. After onOverflowRequested has removed the old row, indexOf gives -1, so
         * removeComposer does nothing and a fresh composer is inserted at 0.
         */
        @Override
        public void onClear() {
            hideKeyboard();
            final int oldPosition = items.indexOf(composerItem);
            if(oldPosition != 0) {
                removeComposer();
                composerItem = new CommentListItem(10, 0);
                items.add(0, composerItem);
                notifyItemInserted(0);
            }
        }
        
        /**
         * A signed-in user's message is sent in the background. Otherwise the login screen opens
         * and the text stays in the input.
         */
        @Override
        public void onSend(String message, Post replyTo, CommentInputHolder row) {
            hideKeyboard();
            if(LoginManager.isLoggedIn()) {
                new SendReplyTask(DiscussionActivity.this, row, message, viewModel.getDiscussion(), replyTo)
                        .executeOnExecutor(BackgroundTask.executor, new Void[0]);
            }
            else {
                LoginManager.startLogin(DiscussionActivity.this);
            }
        }
        
        /**
         * A vote is applied to the row immediately by the task constructor, before the request
         * runs.
         */
        @Override
        public void onActionRequested(Post comment, ActionCardHolder row) {
            if(LoginManager.isLoggedIn()) {
                new RateCommentTask(DiscussionActivity.this, row, viewModel.getDiscussion(), comment).executeOnExecutor(BackgroundTask.executor, new Void[0]);
            }
            else {
                LoginManager.startLogin(DiscussionActivity.this);
            }
        }
        
        /**
         * Report is always offered, and edit is offered only when the comment reports that it is
         * editable.
         */
        @Override
        public void onAlternateActionRequested(Post comment, ActionCardHolder row) {
            final PopupMenu menu = new PopupMenu(DiscussionActivity.this, row.getOverflowButton());
            menu.getMenu().add(Menu.NONE, 0, Menu.NONE, getResources().getString(R.string.report));
            if(comment.isEditable()) menu.getMenu().add(Menu.NONE, 1, 1, getResources().getString(R.string.edit));
            menu.setOnMenuItemClickListener(item -> onMenuItemClick(comment, row, item));
            menu.show();
        }
        
        /**
         * Opens a reply composer directly under the tapped comment, or sends it back to the top if
         * it is already there. While signed in there is exactly one composer. Once it is removed,
         * comment k sits at row k, which is why the post index is also used as the row index.
         */
        @Override
        public void onOverflowRequested(Post comment, ActionCardHolder row) {
            if(LoginManager.isLoggedIn()) {
                final List<Post> comments = viewModel.getDiscussion().getPosts();
                final int commentPosition = comments.indexOf(comment);
                if(commentPosition >= 0) {
                    // This position has to be read before removeComposer, because that call drops
                    // the row.
                    final int oldPosition = items.indexOf(composerItem);
                    removeComposer();
                    final int replyPosition = commentPosition + 1;
                    if(oldPosition != replyPosition) {
                        final CommentListItem replyTo = (CommentListItem) items.get(commentPosition);
                        final int replyTag = replyTo.value;
                        if(replyTag == 0) {
                            replyTo.value = 1;
                            notifyItemChanged(commentPosition);
                        }
                        if(replyTag == 3) {
                            replyTo.value = 2;
                            notifyItemChanged(commentPosition);
                        }
                        // Example: tapping a root comment tagged 0 retags it to 1 and gives the
                        // composer tag 3. A reply tagged 3 becomes 2, again with a composer tagged
                        // 3. Rows tagged 1 or 2 are left as they are and the composer gets tag 2.
                        final int tag = replyTag == 0 || replyTag == 3 ? 3 : 2;
                        composerItem = new CommentListItem(10, tag, comment);
                        items.add(replyPosition, composerItem);
                        notifyItemInserted(replyPosition);
                        binding.itemsRecycler.smoothScrollToPosition(replyPosition);
                    }
                    else {
                        onClear();
                    }
                }
            }
            else {
                LoginManager.startLogin(DiscussionActivity.this);
            }
        }
    }
    
    /**
     * Applies a vote to the comment and its row immediately, sends the rating in the background,
     * and reverts the vote if the server rejects it. The row's action button stays disabled until
     * the answer arrives.
     */
    private static class RateCommentTask extends BackgroundTask {
        private final WeakReference activityRef;
        private final WeakReference rowRef;
        private final Discussion discussion;
        private final Post comment;
        private final int rating;
        private final int delta;
        
        RateCommentTask(DiscussionActivity activity, ActionCardHolder row, Discussion discussion, Post comment) {
            this.activityRef = new WeakReference<>(activity);
            this.rowRef = new WeakReference<>(row);
            this.discussion = discussion;
            this.comment = comment;
            // The rating is saved before the vote so that it can be undone. Example: rating 0
            // gives delta 1 and up 1, so addVote(1, 1). A failure then calls addVote(-1, 0). A
            // nonzero rating gives delta -1 and up 0.
            this.rating = comment.rating;
            final int up = rating == 0 ? 1 : 0;
            delta = rating != 0 ? -1 : 1;
            comment.addVote(delta, up);
            row.bindCounter(comment);
            row.setActionEnabled(false);
        }
        
        @Override
        protected Object doInBackground(Object[] objects) {
            return callRate((Void[]) objects);
        }
        
        @Override
        protected void onPostExecute(Object object) {
            onRated((Integer) object);
        }
        
        /**
         * Returns -1 without a network call when the activity is gone.
         */
        protected Integer callRate(Void... voids) {
            if(ScreenUtils.isActivityAlive((DiscussionActivity) activityRef.get())) {
                return DataManager.getForumManager().rateComment(discussion.getId(), comment.id, 1);
            }
            return -1;
        }
        
        /**
         * The row is re-enabled only if the holder is still reachable, and only while the activity
         * is alive.
         */
        protected void onRated(Integer status) {
            super.onPostExecute(status);
            if(ScreenUtils.isActivityAlive((DiscussionActivity) activityRef.get())) {
                if(status != 0) {
                    // Revert the optimistic vote.
                    comment.addVote(-delta, rating);
                }
                else {
                    Analytics.logEventWithUser("comment_rate", LoginManager.getUserDisplayName());
                }
                final ActionCardHolder holder = (ActionCardHolder) rowRef.get();
                if(holder != null) {
                    holder.bindCounter(comment);
                    holder.setActionEnabled(true);
                }
            }
        }
    }
    
    /**
     * Sends a new comment or a reply in the background. On success it reloads the thread, so the
     * list can be rebuilt from fresh posts. The input shows a spinner while the request runs.
     */
    private static class SendReplyTask extends BackgroundTask {
        private final WeakReference activityRef;
        private final WeakReference inputRef;
        private final Discussion discussion;
        private final Post replyTo;
        private final String text;
        
        SendReplyTask(DiscussionActivity activity, CommentInputHolder input, String message, Discussion discussion, Post replyTo) {
            this.activityRef = new WeakReference<>(activity);
            this.inputRef = new WeakReference<>(input);
            this.discussion = discussion;
            this.replyTo = replyTo;
            input.setLoading(true);
            // A reply is prefixed with "@" plus the parent's nick, unless the text already
            // contains that tag. Example: nick x1 and text "ok" give "@x1 ok".
            if(replyTo != null) {
                final String replyTag = "@" + replyTo.nick;
                if(!message.contains(replyTag)) {
                    message = replyTag + " " + message;
                }
            }
            text = message;
        }
        
        @Override
        protected Object doInBackground(Object[] objects) {
            return postReply((Void[]) objects);
        }
        
        @Override
        protected void onPostExecute(Object object) {
            onReplyPosted((Integer) object);
        }
        
        /**
         * A missing parent is sent as id 0. The thread is reloaded here, off the main thread, and
         * only after status 0.
         */
        protected Integer postReply(Void... voids) {
            if(ScreenUtils.isActivityAlive((DiscussionActivity) activityRef.get())) {
                final ForumManager api = DataManager.getForumManager();
                final int replyToId = replyTo != null ? replyTo.id : 0;
                final int status = api.addComment(discussion.getId(), replyToId, text);
                if(status == 0) {
                    DataManager.getForumManager().loadThread(discussion);
                }
                return status;
            }
            return -1;
        }
        
        /**
         * Every status is passed to the input's showError. Only success clears the text and
         * rebuilds the rows from the reloaded thread.
         */
        protected void onReplyPosted(Integer status) {
            super.onPostExecute(status);
            final DiscussionActivity activity = (DiscussionActivity) activityRef.get();
            if(ScreenUtils.isActivityAlive(activity)) {
                final CommentInputHolder input = (CommentInputHolder) inputRef.get();
                if(input != null) {
                    input.setLoading(false);
                    input.showError(status);
                    if(status == 0) {
                        input.clearInput();
                        activity.viewModel.refreshItems();
                        Analytics.logEventWithUser("comment_send", LoginManager.getUserDisplayName());
                    }
                }
            }
        }
    }
}
