/*
 * Binds one downloadable issue into a list card with a cover image, a title, a floating action
 * button, a progress bar and status rows for size and replica size. bind stores the issue and the
 * ActionListener, registers the holder as the issue's DownloadListener, and ends with updateState.
 * updateState picks the icon, the tint and which rows show from the issue's running, ready,
 * verified and standard flags and the premium check. Download callbacks change the card only when
 * the issue key matches the bound item. Clicks go to the ActionListener, and each handler does
 * nothing until a listener has been bound.
 */
package ui.cards;

import app.cnc.ImageCache;
import app.cnc.ScreenUtils;
import app.article.Article;
import app.article.Issue;
import app.data.DataManager;
import app.download.AccessUtils;
import app.download.AppSettings;

import cz.dornetix.reflex.R;

import ui.common.ActionListener;
import widget.ProgressAnimation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class DownloadHolder extends RecyclerView.ViewHolder implements Issue.DownloadListener{
    private final ImageView thumbnail;

    private final View contentView;
    private final FloatingActionButton actionButton;
    private final TextView titleText;

    private final ProgressBar progressBar;
    private final View statusRow;
    private final View detailsRow;
    private final TextView sizeText;

    private final View dateRow;
    private final TextView dateText;

    /**
     * Set in bind and read by every click handler and callback; actions stays null until bind, so
     * clicks before the first bind are ignored.
     */
    private Issue item;
    private ActionListener actions;

    private DownloadHolder(View itemView) {
        super(itemView);

        this.thumbnail = itemView.findViewById(R.id.main_image);
        this.contentView = itemView.findViewById(R.id.item_content);
        this.actionButton = itemView.findViewById(R.id.action_button);
        this.titleText = itemView.findViewById(R.id.title);

        this.progressBar = itemView.findViewById(R.id.progress_bar);
        this.statusRow = itemView.findViewById(R.id.status_bar);
        this.detailsRow = itemView.findViewById(R.id.status_details);
        this.sizeText = itemView.findViewById(R.id.status_size);

        this.dateRow = itemView.findViewById(R.id.download_container);
        this.dateText = itemView.findViewById(R.id.download_date);

        // Click listeners are attached once, so a recycled holder reaches whatever item and
        // listener the latest bind stored.
        actionButton.setOnClickListener(this::onActionClick);
        itemView.findViewById(R.id.remove_button).setOnClickListener(this::onDeleteClick);
        itemView.findViewById(R.id.cancel_button).setOnClickListener(this::onCancelClick);
        contentView.setOnClickListener(this::onContentClick);
    }

    public static DownloadHolder create(LayoutInflater inflater, ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.item_download, parent, false);
        return new DownloadHolder(itemView);
    }

    private void onActionClick(View v) {
        performPrimaryAction();
    }

    private void onDeleteClick(View v) {
        if (actions != null)
            actions.onPrimaryAction(item);
    }

    private void onCancelClick(View v) {
        if (actions != null)
            actions.onCancel(item);
    }

    private void onContentClick(View v) {
        if (actions != null)
            actions.onOpen(item);
    }

    /**
     * Does nothing while the issue is running or no listener is bound. A ready or verified issue
     * goes to onPrimaryAction. Otherwise premium access or AppSettings.canPurchase leads to
     * onPurchase, and every other case to onRequest.
     */
    private void performPrimaryAction() {
        if (actions != null && !item.isRunning()) {
            if (item.isReady() || item.isVerified())
                actions.onPrimaryAction(item);
            else if (AccessUtils.isPremium(thumbnail.getContext()) || AppSettings.canPurchase(item))
                actions.onPurchase(item);
            else
                actions.onRequest(item);
        }
    }

    private void updateState() {
        Context context = thumbnail.getContext();

        // A standard issue counts as running as soon as it is active, so its card shows the stop
        // icon and the progress bar before isRunning turns true.
        boolean running = item.isRunning() || (item.isStandard() && item.isActive());
        if (running) {
            statusRow.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            actionButton.setImageResource(R.drawable.ic_stop_color);
            actionButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.primary)));

            // The stop icon is started only when its drawable is Animatable; a static drawable is
            // left as it is.
            Drawable icon = actionButton.getDrawable();
            if (icon instanceof Animatable)
                ((Animatable) icon).start();
        } else {
            // Clearing first stops a ProgressAnimation started by onProgress from running on the
            // hidden bar.
            progressBar.clearAnimation();
            progressBar.setVisibility(View.GONE);

            // Ready issues, and standard issues that are verified, get the delete icon with accent
            // tint and a visible status row.
            if (item.isReady() || (item.isStandard() && item.isVerified())) {
                actionButton.setImageResource(R.drawable.ic_menu_delete);
                actionButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.accent)));
                statusRow.setVisibility(View.VISIBLE);

                // Standard issues show the status row without its details row.
                if (item.isStandard())
                    detailsRow.setVisibility(View.GONE);
                else
                    detailsRow.setVisibility(View.VISIBLE);

                // The date row shows the formatted replica size, and only for verified issues.
                if (item.isVerified()) {
                    dateRow.setVisibility(View.VISIBLE);
                    dateText.setText(ScreenUtils.formatValue(item.getReplicaSize()));
                } else {
                    dateRow.setVisibility(View.GONE);
                }

                sizeText.setText(ScreenUtils.formatValue(item.getSize()));
            } else if (AccessUtils.isPremium(context)) {
                // Not downloaded yet: premium access gets the cloud download icon and everyone
                // else the cart icon, both with primary tint and no status row.
                actionButton.setImageResource(R.drawable.ic_cloud_download_color);
                actionButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.primary)));
                statusRow.setVisibility(View.GONE);
            } else {
                actionButton.setImageResource(R.drawable.ic_cart_color);
                actionButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.primary)));
                statusRow.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPartChanged(Issue issue, Article article) {
        // no action
    }

    @Override
    public void onProgress(Issue issue, int progress) {
        // Events for other issues are ignored by key. Progress is multiplied by 100 before it
        // reaches ProgressAnimation, so 42 is passed as 4200, and the previous animation is
        // cleared first so that two never run at once.
        if (issue.getKey().equals(item.getKey())) {
            progressBar.clearAnimation();
            progressBar.startAnimation(new ProgressAnimation(progressBar, progress * 100));
        }
    }

    @Override
    public void onActiveChanged(Issue issue, boolean active) {
        // The bar is reset to 0 before updateState runs, and updateState then sets its final
        // visibility from the issue's flags.
        if (issue.getKey().equals(item.getKey())) {
            progressBar.clearAnimation();
            progressBar.setProgress(0);
            progressBar.setVisibility(active ? View.VISIBLE : View.GONE);

            updateState();
        }
    }

    @Override
    public void onErrorCode(Issue issue, int errorCode) {
        // Only the bound issue refreshes the card, but the dialog below is shown for any non-zero
        // code reported to this holder; a code for which DataManager returns no message shows
        // nothing.
        if (issue.getKey().equals(item.getKey()))
            updateState();

        Context context = progressBar.getContext();
        if (errorCode != 0) {
            String errorMessage = DataManager.getErrorMessage(errorCode, context);
            if (errorMessage != null)
                AppSettings.showErrorDialog(context.getString(R.string.error_code, errorCode), errorMessage, context);
        }
    }

    /**
     * Must run before any click or callback uses item. Width and height size the thumbnail and the
     * content area, and the progress bar takes the same width.
     */
    public void bind(Issue item, int width, int height, ActionListener actions) {
        this.item = item;
        this.actions = actions;
        // Registering for callbacks lets later progress, active and error changes redraw this
        // card.
        item.setListener(this);

        Context context = thumbnail.getContext();
        String title = context.getString(R.string.format_normal_title, item.getHash(), item.getNumber());
        titleText.setText(title);

        thumbnail.getLayoutParams().width = width;
        thumbnail.getLayoutParams().height = height;
        contentView.getLayoutParams().width = width;
        contentView.getLayoutParams().height = height;
        progressBar.getLayoutParams().width = width;

        // The full image is loaded first; if it fails, the callback loads the thumbnail URL into
        // the same view. Nothing more happens on success.
        ImageCache.request(item.getImageUrl())
                .setCallback(new ImageCache.Listener() {
                    @Override
                    public void onLoaded(Bitmap bitmap, ImageView view) {
                        // no action
                    }

                    @Override
                    public void onFailed(ImageView view) {
                        ImageCache.request(item.getThumbnailUrl()).into(view);
                    }
                })
                .into(thumbnail);

        ViewGroup.MarginLayoutParams buttonParams = (ViewGroup.MarginLayoutParams) actionButton.getLayoutParams();
        // The button sits one eighth of the card width from the right, e.g. a width of 400 px
        // gives a 50 px margin.
        buttonParams.rightMargin = width / 8;

        // Called last, so the icon and the rows reflect the new item once the layout params are
        // set.
        updateState();
    }
}
