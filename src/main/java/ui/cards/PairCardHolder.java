/*
 * Shows two issues side by side as cover cards, each with a title, a floating action button and a
 * progress bar; the second card may be empty. The constructor measures the row at content width
 * and sets both cover heights to a 600 x 802 ratio. bind loads the covers, gives each issue its
 * progress bar, registers the holder as its DownloadListener, and sets each button through
 * updateButton. Clicks go through performAction or openItem, which choose an ActionListener method
 * from the issue's active and verified flags and VoucherDialogs.hasPurchase. Active and error
 * callbacks redraw the button of whichever card matches by key.
 */
package ui.cards;

import app.cnc.ImageCache;
import app.cnc.ScreenUtils;
import app.article.Article;
import app.article.Issue;
import app.download.VoucherDialogs;

import cz.dornetix.reflex.App;
import cz.dornetix.reflex.R;

import ui.common.ActionListener;

import android.content.res.ColorStateList;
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

public class PairCardHolder extends RecyclerView.ViewHolder implements Issue.DownloadListener{
    private final TextView primaryTitle;
    private final ImageView primaryImage;
    private final FloatingActionButton primaryButton;
    private final ProgressBar primaryProgress;

    private final View secondaryContainer;
    private final TextView secondaryTitle;
    private final ImageView secondaryImage;
    private final FloatingActionButton secondaryButton;
    private final ProgressBar secondaryProgress;

    private ActionListener listener;
    private Issue primaryItem;
    private Issue secondaryItem;

    private PairCardHolder(View itemView) {
        super(itemView);

        itemView.findViewById(R.id.container);
        View primaryCard = itemView.findViewById(R.id.image_container_1);
        this.primaryTitle = itemView.findViewById(R.id.title_1);
        this.primaryImage = itemView.findViewById(R.id.main_image_1);
        this.primaryButton = itemView.findViewById(R.id.action_button_1);
        this.primaryProgress = itemView.findViewById(R.id.progress_bar_1);

        this.secondaryContainer = itemView.findViewById(R.id.container_2);
        View secondaryCard = itemView.findViewById(R.id.image_container_2);
        this.secondaryTitle = itemView.findViewById(R.id.title_2);
        this.secondaryImage = itemView.findViewById(R.id.main_image_2);
        this.secondaryButton = itemView.findViewById(R.id.action_button_2);
        this.secondaryProgress = itemView.findViewById(R.id.progress_bar_2);

        // Measuring at exactly the content width gives the first card a measured width before the
        // row is attached.
        itemView.measure(View.MeasureSpec.makeMeasureSpec(ScreenUtils.getContentWidth(itemView.getContext()),
                View.MeasureSpec.EXACTLY), 0);

        // cover aspect ratio 600 x 802
        int height = primaryCard.getMeasuredWidth() * 802 / 600;
        // Integer math truncates, e.g. a 300 px wide card gives 300 * 802 / 600 = 401 px; both
        // cards take that height so they line up.
        primaryCard.getLayoutParams().height = height;
        secondaryCard.getLayoutParams().height = height;

        itemView.findViewById(R.id.item_content_1).setOnClickListener(this::onPrimaryClick);
        itemView.findViewById(R.id.item_content_2).setOnClickListener(this::onSecondaryClick);
        primaryButton.setOnClickListener(this::onPrimaryActionClick);
        secondaryButton.setOnClickListener(this::onSecondaryActionClick);
    }

    public static PairCardHolder create(LayoutInflater inflater, ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.item_image_grid, parent, false);
        return new PairCardHolder(itemView);
    }

    private void onPrimaryClick(View v) {
        openItem(primaryItem);
    }

    private void onSecondaryClick(View v) {
        openItem(secondaryItem);
    }

    private void onPrimaryActionClick(View v) {
        performAction(primaryItem);
    }

    private void onSecondaryActionClick(View v) {
        performAction(secondaryItem);
    }

    /**
     * Ignored while no listener is bound, the slot is empty or the issue is active. A verified
     * issue always goes to onPrimaryAction. Otherwise a purchase found by VoucherDialogs leads to
     * onPurchase, and no purchase leads to onRequest.
     */
    private void performAction(Issue item) {
        if (listener != null && item != null && !item.isActive()) {
            if (VoucherDialogs.hasPurchase(item, primaryButton.getContext())) {
                if (item.isVerified())
                    listener.onPrimaryAction(item);
                else
                    listener.onPurchase(item);
            } else {
                if (item.isVerified())
                    listener.onPrimaryAction(item);
                else
                    listener.onRequest(item);
            }
        }
    }

    /**
     * Uses the same gating as performAction. With a purchase, verified issues open and the rest go
     * to onPurchase; without a purchase, onRequest is called even for verified issues.
     */
    private void openItem(Issue item) {
        if (listener != null && item != null && !item.isActive()) {
            if (VoucherDialogs.hasPurchase(item, primaryButton.getContext())) {
                if (item.isVerified())
                    listener.onOpen(item);
                else if (VoucherDialogs.hasPurchase(item, primaryButton.getContext()))
                    listener.onPurchase(item);
            } else
                listener.onRequest(item);
        }
    }

    public PairCardHolder setListener(ActionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The progress bar uses INVISIBLE rather than GONE, so the card keeps its layout while idle.
     * The checks run in order: active shows the animated stop icon, verified shows the delete icon
     * with accent tint, a purchase shows the cloud download icon, and anything else shows the cart
     * icon.
     */
    private void updateButton(Issue item, FloatingActionButton button, ProgressBar progress) {
        progress.setVisibility(item.isActive() ? View.VISIBLE : View.INVISIBLE);

        if (item.isActive()) {
            button.setVisibility(View.VISIBLE);
            button.setImageResource(R.drawable.ic_stop_color);
            button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(button.getContext(), R.color.primary)));

            // The stop drawable is started only if it implements Animatable.
            Drawable icon = button.getDrawable();
            if (icon instanceof Animatable)
                ((Animatable) icon).start();
        } else if (item.isVerified()) {
            button.setVisibility(View.VISIBLE);
            button.setImageResource(R.drawable.ic_menu_delete);
            button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(button.getContext(), R.color.accent)));
        } else if (VoucherDialogs.hasPurchase(item, button.getContext())) {
            button.setImageResource(R.drawable.ic_cloud_download_color);
            button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(button.getContext(), R.color.primary)));
        } else {
            button.setImageResource(R.drawable.ic_cart_color);
            button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(button.getContext(), R.color.primary)));
        }
    }

    /**
     * Primary is dereferenced directly and must not be null; secondary may be null.
     */
    public void bind(Issue primary, Issue secondary) {
        this.primaryItem = primary;
        this.secondaryItem = secondary;

        // Compact screens load the thumbnail URL, and other screens load the full image URL.
        ImageCache.request(App.isCompactScreen() ? primary.getThumbnailUrl() : primary.getImageUrl())
                .into(primaryImage);
        primaryTitle.setText(primaryTitle.getResources().getString(R.string.format_short_title, primary.getHash(), primary.getNumber()));

        // The issue gets its own progress bar, and the holder registers as its listener, so later
        // active and error callbacks reach onActiveChanged and onErrorCode.
        primary.setProgressBar(primaryProgress);
        primary.setListener(this);
        updateButton(primary, primaryButton, primaryProgress);

        if (secondary != null) {
            secondaryContainer.setVisibility(View.VISIBLE);

            ImageCache.request(App.isCompactScreen() ? secondary.getThumbnailUrl() : secondary.getImageUrl())
                    .into(secondaryImage);
            secondaryTitle.setText(secondaryTitle.getResources().getString(R.string.format_short_title, secondary.getHash(), secondary.getNumber()));

            secondary.setProgressBar(secondaryProgress);
            secondary.setListener(this);
            updateButton(secondary, secondaryButton, secondaryProgress);
        } else {
            // INVISIBLE keeps the empty half's space, and clearing the bitmap stops a recycled
            // holder from still showing the last cover.
            secondaryContainer.setVisibility(View.INVISIBLE);
            secondaryImage.setImageBitmap(null);
        }
    }

    @Override
    public void onPartChanged(Issue issue, Article article) {
        // no action
    }

    @Override
    public void onProgress(Issue issue, int progress) {
        // no action
    }

    @Override
    public void onActiveChanged(Issue issue, boolean active) {
        // Keys decide which card is redrawn, and the primary card is checked first; events for
        // issues in neither slot are ignored.
        if (primaryItem != null && issue.getKey().equals(primaryItem.getKey())) {
            updateButton(issue, primaryButton, primaryProgress);
        } else if (secondaryItem != null && issue.getKey().equals(secondaryItem.getKey())) {
            updateButton(issue, secondaryButton, secondaryProgress);
        }
    }

    @Override
    public void onErrorCode(Issue issue, int errorCode) {
        // Errors only redraw the matching button; no message is shown here.
        if (primaryItem != null && issue.getKey().equals(primaryItem.getKey())) {
            updateButton(issue, primaryButton, primaryProgress);
        } else if (secondaryItem != null && issue.getKey().equals(secondaryItem.getKey())) {
            updateButton(issue, secondaryButton, secondaryProgress);
        }
    }
}
