/*
 * Lists saved articles and lets the user open them, swipe them away or restore them.
 * SavedViewModel feeds two LiveData streams: state sets the progress indicator and view visibility
 * through renderState, and articles goes into SavedAdapter, which keeps and edits the shown list.
 * A left swipe removes the row locally, tells the view model, and offers undo through a Snackbar
 * that puts the row back. Holding the subtitle for over a second opens a dialog that opens any
 * article by its numeric ID, and the list is reloaded on every resume.
 */
package cz.dornetix.reflex.ui.saved;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ui.article.ArticleActivity;

import base.BaseActivity;
import ui.cards.DualLayoutCardHolder;
import app.ui.binding.DialogArticleIdBinding;
import app.ui.binding.RecyclerScreenBinding;
import app.article.Article;
import views.ItemClickListener;
import helpers.DividerDecoration;
import recycler.SwipeDismissCallback;
import state.DiscussionState;
import app.download.Analytics;
import app.download.AppSettings;
import viewmodel.SavedViewModel;

import java.util.List;

public class SavedActivity extends BaseActivity {
    private final SavedAdapter adapter = new SavedAdapter();
    private RecyclerScreenBinding binding;
    private SavedViewModel viewModel;

    /**
     * Starts the screen only when AppSettings.canStart allows it for the calling activity;
     * otherwise nothing happens.
     */
    public static void start(Activity activity) {
        if (AppSettings.canStart(activity)) {
            activity.startActivity(new Intent(activity, SavedActivity.class));
        }
    }

    /**
     * Dialog pro otevření článku podle zadaného ID.
     */
    private void openArticleIdDialog() {
        DialogArticleIdBinding dialogBinding = DialogArticleIdBinding.inflate(getLayoutInflater());
        // The keyboard offers digits.
        dialogBinding.input.setInputType(InputType.TYPE_CLASS_NUMBER);
        dialogBinding.input.requestFocus();
        dialogBinding.input.setHint(R.string.saved_article_id);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle(R.string.message_edit);
        builder.setView(dialogBinding.getRoot());
        // The positive button passes the binding along, so openArticleById reads the typed text at
        // click time, not when the dialog is built.
        builder.setPositiveButton(R.string.button_show, (dialog, id) -> openArticleById(dialogBinding, dialog, id));
        builder.setNegativeButton(R.string.button_cancel, (dialog, id) -> dialog.dismiss());
        final AlertDialog alert = builder.create();
        // Taps outside do not close the dialog, so it closes only through its buttons or back.
        alert.setCanceledOnTouchOutside(false);
        if (alert.getWindow() != null) {
            // The keyboard opens together with the dialog.
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialogBinding.input.setOnEditorActionListener((view, actionId, keyEvent) -> {
            // The keyboard's action key acts like the positive button. Returning false also leaves
            // the event to the default handling.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            return false;
        });
        alert.show();
    }

    /**
     * Blank input, after trimming, opens nothing. Integer.decode accepts decimal, hex with 0x or
     * #, and octal with a leading 0, so "0x10" opens article 16 and "010" opens article 8. Text
     * that does not parse throws, the exception is dropped and nothing opens. A parsed ID becomes
     * a fresh Article stamped with the current time.
     */
    private void openArticleById(DialogArticleIdBinding dialogBinding, DialogInterface dialog, int id) {
        String articleStr = dialogBinding.input.getText().toString().trim();
        if (TextUtils.isEmpty(articleStr)) {
            return;
        }
        dialog.dismiss();
        try {
            int articleId = Integer.decode(articleStr);
            Article article = new Article(articleId);
            article.setTimestamp(System.currentTimeMillis());
            ArticleActivity.openArticle(article, this);
        } catch (Exception ignored) {
        }
    }

    /**
     * The top inset becomes the app bar's top margin and the bottom inset the list's bottom
     * padding, so content clears the system bars.
     */
    @Override
    protected void applyTopInset(int top, int bottom) {
        super.applyTopInset(top, bottom);
        ((ViewGroup.MarginLayoutParams) binding.appBar.getLayoutParams()).topMargin = top;
        binding.recyclerView.setPadding(0, 0, 0, bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = RecyclerScreenBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setupInsets(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        setupToolbar(getSupportActionBar());
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setAdapter(adapter);
        binding.recyclerView.addItemDecoration(new DividerDecoration(this) {
            @Override
            public boolean isEnabled(int position) {
                return super.isEnabled(position);
            }
        });
        // The adapter is the swipe listener, so a left-swiped row reaches SavedAdapter.onSwiped
        // with its position.
        SwipeDismissCallback swipeCallback = new SwipeDismissCallback(0, ItemTouchHelper.LEFT);
        swipeCallback.setListener(adapter);
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(binding.recyclerView);
        binding.subtitleView.setOnTouchListener(new LongPressListener());
        // The view model is scoped to this activity and survives rotation; both observers follow
        // the activity lifecycle.
        viewModel = new ViewModelProvider(this).get(SavedViewModel.class);
        viewModel.state.observe(this, given -> renderState((DiscussionState) given));
        // The adapter stores the delivered list object itself and later removes from and inserts
        // into it directly.
        viewModel.articles.observe(this, given -> adapter.setItems((List) given));
    }

    /**
     * Reloads saved articles every time the screen comes to the front, for example after returning
     * from an article.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Analytics.logScreenView("Saved", this);
        viewModel.refresh();
    }

    /**
     * Each view is tied to one state: the progress indicator to LoadingState, the list to
     * EmptyState, and the title view, which setItems also shows for an empty list, to BusyState.
     * Any other state hides all three.
     */
    private void renderState(DiscussionState state) {
        binding.progressIndicator.setVisibility(state instanceof DiscussionState.LoadingState ? View.VISIBLE : View.GONE);
        binding.recyclerView.setVisibility(state instanceof DiscussionState.EmptyState ? View.VISIBLE : View.GONE);
        binding.titleView.setVisibility(state instanceof DiscussionState.BusyState ? View.VISIBLE : View.GONE);
    }

    /**
     * Dlouhé podržení otevře dialog pro zadání ID článku.
     */
    private class LongPressListener implements View.OnTouchListener {
        /**
         * Runs the delayed check on the thread that created the listener, the UI thread during
         * onCreate.
         */
        final Handler handler = new Handler();
        long pressTime;
        /**
         * Set by every UP or CANCEL, so a check that fires after release does nothing.
         */
        boolean released = true;

        /**
         * Runs 1200 ms after a press and opens the dialog only if the finger is still down and at
         * least 1150 ms have passed since the latest press. Releasing and pressing again within
         * the delay resets pressTime, so the older check sees for example 300 ms and skips, and
         * the newer check decides.
         */
        private void checkLongPress() {
            if (!released) {
                long now = System.currentTimeMillis();
                if (now - pressTime >= 1150) {
                    openArticleIdDialog();
                }
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                released = false;
                pressTime = System.currentTimeMillis();
                handler.postDelayed(this::checkLongPress, 1200);
            }
            if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                released = true;
            }
            return true;
        }
    }

    /**
     * Every row uses DualLayoutCardHolder, and the adapter gets its clicks and swipe dismissals.
     */
    private class SavedAdapter extends RecyclerView.Adapter implements ItemClickListener, SwipeDismissCallback.SwipeDismissListener {
        private List items;

        @Override
        public int getItemCount() {
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof DualLayoutCardHolder) {
                ((DualLayoutCardHolder) holder).bindItem((Article) items.get(position));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return DualLayoutCardHolder.createWithStub(LayoutInflater.from(parent.getContext()), parent).setListener(this);
        }

        public void setItems(List items) {
            this.items = items;
            notifyDataSetChanged();
            binding.titleView.setVisibility(!items.isEmpty() ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onItemClick(Article article, ImageView image) {
            // indexOf relies on Article.equals; an article no longer in the list gives -1 and is
            // ignored. ArticleActivity receives the whole list and the index, so the third row
            // opens at position 2.
            int position = this.items.indexOf(article);
            if (position >= 0) {
                ArticleActivity.openArticleAt(position, this.items, SavedActivity.this);
            }
        }

        @Override
        public void onSwiped(int position) {
            Article article = (Article) items.get(position);
            items.remove(position);
            if (items.isEmpty()) {
                notifyDataSetChanged();
                binding.titleView.setVisibility(View.VISIBLE);
            } else {
                notifyItemRemoved(position);
            }
            viewModel.remove(article);
            // Undo puts the article back at the index it was swiped from.
            Snackbar.make(binding.recyclerView, R.string.saved_removed, Snackbar.LENGTH_LONG)
                    .setActionTextColor(ContextCompat.getColor(SavedActivity.this, R.color.button_text))
                    .setAction(R.string.button_undo, view -> undoRemove(position, article, view))
                    .show();
        }

        /**
         * Reinserts the article at the captured index, scrolls to it, hides the empty title
         * because the list has a row again, and asks the view model to restore the article.
         */
        private void undoRemove(int position, Article article, View view) {
            items.add(position, article);
            notifyItemInserted(position);
            binding.recyclerView.scrollToPosition(position);
            binding.titleView.setVisibility(View.GONE);
            viewModel.restore(article);
        }
    }
}
