package ui.cards;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.article.Article;
import app.article.Issue;
import app.data.DataManager;
import app.download.AccessUtils;
import app.download.AppSettings;
import app.cnc.ImageCache;
import app.cnc.ScreenUtils;

import widget.ProgressAnimation;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.dornetix.reflex.App;
import cz.dornetix.reflex.R;

/**
 * Holder for downloadable rows in the downloads adapter
 */
@SuppressWarnings("ConstantConditions")
public class DownloadItemHolder extends RecyclerView.ViewHolder implements Issue.DownloadListener {

    private final View root;
    private final CardView card;
    private final ImageView cover;
    private final TextView title;
    private final FloatingActionButton fab;
    private final View overlay;
    private final TextView status;
    private final ProgressBar progress;
    private Issue item;

    private DownloadActionListener listener;

    private DownloadItemHolder(View root) {
        super(root);

        this.root = root;

        card = root.findViewById(R.id.card);
        cover = root.findViewById(R.id.cover);
        title = root.findViewById(R.id.title);
        fab = root.findViewById(R.id.fab);
        overlay = root.findViewById(R.id.overlay);
        status = root.findViewById(R.id.status);
        progress = root.findViewById(R.id.progress);

        fab.setOnClickListener(this::onFabClicked);
        cover.setOnClickListener(this::onCoverClicked);
        root.findViewById(R.id.info).setOnClickListener(this::onInfoClicked);
    }

    public static DownloadItemHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new DownloadItemHolder(inflater.inflate(R.layout.item_download_card, parent, false));
    }

    /**
     * React to the Floating Action Button click
     */
    private void onFabClicked(View v) {
        onPrimaryAction();
    }

    /**
     * React to the issue cover click
     */
    private void onCoverClicked(View v) {
        // Nothing happens while a download is active.
        if (listener != null && !item.isActive()) {
            // verify the authorization
            if (AccessUtils.isPremium(cover.getContext()) || AppSettings.isPurchased(item)) {
                // user is already authorized, decide according to download status
                if (item.isVerified()) {
                    listener.onDeleteClicked(item);
                } else {
                    listener.onStartClicked(item);
                }
            } else {
                // need authorization first
                listener.onDownloadRequested(item);
            }
        }
    }

    /**
     * React to the issue info button
     */
    private void onInfoClicked(View v) {
        if (listener != null) {
            listener.onOpenClicked(item);
        }
    }

    /**
     * Adjust cover height to match the card width
     */
    private void sizeCover(Context context) {

        // determine card width
        int width = ScreenUtils.getScreenWidth(context);
        // && binds tighter than ||, so this means tablet, or small tablet in landscape.
        if (ScreenUtils.isTablet(context) || ScreenUtils.isSmallTablet(context) && ScreenUtils.isLandscape(context)) {
            width = (int) context.getResources().getDimension(R.dimen.card_width);
        }

        // calculate new cover height and set layout param with it
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        // Portrait cover ratio of 600:802. For example, a card 450 wide gets 450*802/600 = 601
        // (integer division).
        int height = card.getMeasuredWidth() * 802 / 600;
        card.getLayoutParams().height = height;
    }

    /**
     * Perform primary action endorsed by this item
     */
    private void onPrimaryAction() {
        // Order matters. Active issues are ignored, verified ones open, unauthorized ones request
        // a download, and everything else starts downloading.
        if (listener != null && !item.isActive()) {
            if (item.isVerified()) {
                // read verified issue
                listener.onOpenClicked(item);
            } else if (!AccessUtils.isPremium(cover.getContext()) && !AppSettings.isPurchased(item)) {
                // open download shop if not premium user and issue hasn't been purchased yet
                listener.onDownloadRequested(item);
            } else {
                listener.onStartClicked(item);
            }
        }
    }

    /**
     * Bind the state on current icon
     */
    private void updateState() {
        // context for the colors
        Context context = cover.getContext();

        if (item.isVerified()) {
            // the issue has been verified, allow begin reading process
            overlay.setVisibility(View.VISIBLE);
            status.setText(ScreenUtils.formatStatus(item.getReplicaSize()));
            progress.setVisibility(View.GONE);
            fab.setImageResource(R.drawable.ic_book);
            fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorReally)));
        } else {
            // the issue has not been verified yet
            overlay.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            if (item.isActive()) {
                // issue is currently downloading, display cancel button
                fab.setImageResource(R.drawable.ic_pause_download);
                fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorSecondary)));
                Drawable drawable = fab.getDrawable();
                // An animated icon only plays once it is started.
                if (drawable instanceof Animatable) {
                    // start the animated icon
                    ((Animatable) drawable).start();
                }
                progress.setVisibility(View.VISIBLE);

            } else if (AccessUtils.isPremium(context) || AppSettings.isPurchased(item)) {
                // user is already authorized, display download button
                fab.setImageResource(R.drawable.ic_start_download);
                fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorSecondary)));

            } else {
                // user is not authorized yet, display authorize button
                fab.setImageResource(R.drawable.ic_arrow_red);
                fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorSecondary)));
            }
        }
    }

    /**
     * We're tracking overall download progress only. No individual parts are visible.
     */
    @Override
    public void onPartChanged(Issue issue, Article part) {
    }

    @Override
    public void onProgress(Issue issue, int current) {
        // An issue can still hold this holder as its listener after the holder was rebound. Events
        // for any issue other than the bound one are ignored.
        if (issue.getKey().equals(item.getKey())) {
            // progress bar was attached to the issue object in
            // bind() method and updated internally by the issue
            progress.clearAnimation();
            final int percents = 100;
            final int part = 1;
            // With part fixed at 1, the target is 100 * current. For example, current 1 gives 100.
            progress.startAnimation(new ProgressAnimation(progress, percents * current / part));
        }
    }

    /**
     * Issue has started/stopped downloading, progress bar will update automatically
     */
    @Override
    public void onActiveChanged(Issue issue, boolean active) {
        if (issue.getKey().equals(item.getKey())) {
            progress.clearAnimation();
            // The bar is reset to 0 on every start and stop. updateState then shows or hides it.
            progress.setProgress(0);
            updateState();
        }
    }

    /**
     * Setup remote option listener
     */
    public DownloadItemHolder setListener(DownloadActionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Bind the item with table data
     */
    public void bind(@NonNull Issue row) {
        item = row;
        sizeCover(root.getContext());
        // The issue reports back to this holder and drives the progress bar directly.
        row.setListener(this);
        row.setProgressBar(progress);
        Context context = cover.getContext();

        // apply issue title and ready mark
        title.setText(context.getString(R.string.label_issue_format, row.getHash(), row.getNumber()));

        // load the cover image
        final String address = App.isCompactScreen() ? row.getThumbnailUrl() : row.getImageUrl();
        ImageCache.CachePolicy policy = ImageCache.CachePolicy.Default;
        // A recycled cover that already shows a drawable is requested with CachePolicy.None,
        // otherwise with Default.
        if (cover.getDrawable() != null) {
            policy = ImageCache.CachePolicy.None;
        }
        ImageCache.request(address).setCachePolicy(policy).into(cover);

        // bind the status and primary action
        updateState();
    }

    /**
     * Show an error dialog when the issue reports an error code.
     */
    @Override
    public void onErrorCode(Issue issue, int code) {
        if (issue.getKey().equals(item.getKey())) {
            updateState();
            Context context = cover.getContext();
            // Code 0 refreshes the state only and shows no dialog.
            if (code != 0) {
                String message = DataManager.getErrorMessage(code, context);
                // A dialog needs an Activity context that is still alive.
                if (message != null && context instanceof Activity) {
                    if (ScreenUtils.isAlive((Activity) context)) {
                        // prepare and show the dialog
                        String title = context.getString(R.string.dialog_error_title, code);
                        AppSettings.showDialog(title, message, context);
                    }
                }
            }
        }
    }

    /**
     * Click callbacks in charge of the parent (tablet dialog or phone fragment)
     */
    public interface DownloadActionListener {

        void onOpenClicked(Issue item);

        void onDownloadRequested(Issue item);

        void onStartClicked(Issue item);

        void onDeleteClicked(Issue item);

    }

}
