/*
 * Shows two issue covers side by side through a generated view binding, each with a floating
 * action button that appears only for running, ready or verified issues. The constructor sizes
 * both tiles from the screen width and margins with a 600 x 802 cover ratio. bind loads the
 * covers, sets each button through updateButton, and registers the holder as each issue's
 * DownloadListener. onActiveChanged redraws the button of the tile whose key matches. Tile taps go
 * to onOpen and button taps to onPrimaryAction, both only once a listener is set.
 */
package ui.cards;

import app.cnc.ImageCache;
import app.cnc.ScreenUtils;
import app.article.Article;
import app.article.Issue;

import cz.dornetix.reflex.App;
import cz.dornetix.reflex.R;

import app.ui.binding.CardButtonsBinding;

import ui.common.ActionListener;

import base.BaseViewHolder;

import android.content.res.ColorStateList;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class TileHolder extends BaseViewHolder<CardButtonsBinding> implements Issue.DownloadListener{
    private Issue primaryItem;
    private Issue secondaryItem;
    private ActionListener listener;

    private TileHolder(CardButtonsBinding binding) {
        super(binding);

        float margins = getContext().getResources().getDimension(R.dimen.science_card_margins);
        // Three margins are taken from the screen width, the result is cast to int and then
        // halved; e.g. a 1080 px screen with 16 px margins gives (1080 - 48) / 2 = 516 px wide and
        // 516 * 802 / 600 = 689 px high.
        int size = (int) (ScreenUtils.getScreenWidth(getContext()) - (margins * 3)) / 2;
        // cover aspect ratio 600 x 802
        int height = size * 802 / 600;

        binding.imageContainer1.getLayoutParams().width = size;
        binding.imageContainer1.getLayoutParams().height = height;
        binding.imageContainer2.getLayoutParams().width = size;
        binding.imageContainer2.getLayoutParams().height = height;

        binding.itemContent1.setOnClickListener(this::onPrimaryClick);
        binding.itemContent2.setOnClickListener(this::onSecondaryClick);
        binding.actionButton1.setOnClickListener(this::onPrimaryActionClick);
        binding.actionButton2.setOnClickListener(this::onSecondaryActionClick);
    }

    public static TileHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new TileHolder(CardButtonsBinding.inflate(inflater, parent, false));
    }

    private void onPrimaryClick(View v) {
        if (listener != null)
            listener.onOpen(primaryItem);
    }

    private void onSecondaryClick(View v) {
        if (listener != null)
            listener.onOpen(secondaryItem);
    }

    private void onPrimaryActionClick(View v) {
        if (listener != null) {
            // Button taps on a running issue or an empty slot do nothing.
            if (primaryItem != null && !primaryItem.isRunning())
                listener.onPrimaryAction(primaryItem);
        }
    }

    private void onSecondaryActionClick(View v) {
        if (listener != null) {
            if (secondaryItem != null && !secondaryItem.isRunning())
                listener.onPrimaryAction(secondaryItem);
        }
    }

    private void updateButton(Issue issue, FloatingActionButton button) {
        // A standard issue counts as running as soon as it is active. Running shows the animated
        // stop icon, ready or verified shows the delete icon with accent tint, and any other state
        // hides the button.
        boolean running = issue.isRunning() || (issue.isStandard() && issue.isActive());
        if (running) {
            button.setVisibility(View.VISIBLE);
            button.setImageResource(R.drawable.ic_stop_color);
            button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(button.getContext(), R.color.primary)));

            Drawable icon = button.getDrawable();
            if (icon instanceof Animatable)
                ((Animatable) icon).start();
        } else {
            if (issue.isReady() || issue.isVerified()) {
                button.setVisibility(View.VISIBLE);
                button.setImageResource(R.drawable.ic_menu_delete);
                button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(button.getContext(), R.color.accent)));
            } else {
                button.setVisibility(View.GONE);
            }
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
        // Only active changes redraw a tile, since the progress and error callbacks do nothing;
        // the primary slot is checked first by key.
        if (primaryItem != null && issue.getKey().equals(primaryItem.getKey())) {
            updateButton(issue, binding.actionButton1);
        } else if (secondaryItem != null && issue.getKey().equals(secondaryItem.getKey())) {
            updateButton(issue, binding.actionButton2);
        }
    }

    @Override
    public void onErrorCode(Issue issue, int errorCode) {
        // no action
    }

    public TileHolder setListener(ActionListener listener) {
        this.listener = listener;
        return this;
    }

    public void bind(Issue primary, Issue secondary) {
        this.primaryItem = primary;
        this.secondaryItem = secondary;

        // Primary must be non-null. Compact screens load the thumbnail URL, and other screens load
        // the full image.
        ImageCache.request(App.isCompactScreen() ? primary.getThumbnailUrl() : primary.getImageUrl())
                .into(binding.mainImage1);
        // updateButton sets the visibility again in every branch, so the visibility after bind
        // comes from it.
        binding.actionButton1.setVisibility(primary.isReady() ? View.VISIBLE : View.GONE);
        updateButton(primary, binding.actionButton1);
        // The listener is registered after the first draw, so later active changes redraw the
        // button through onActiveChanged.
        primary.setListener(this);

        if (secondary != null) {
            ImageCache.request(App.isCompactScreen() ? secondary.getThumbnailUrl() : secondary.getImageUrl())
                    .into(binding.mainImage2);
            binding.imageContainer2.setVisibility(View.VISIBLE);
            updateButton(secondary, binding.actionButton2);
            secondary.setListener(this);
        } else {
            // For an empty second slot, clearing the bitmap drops a recycled cover, INVISIBLE
            // keeps the tile's space, and the button is hidden.
            binding.mainImage2.setImageBitmap(null);
            binding.imageContainer2.setVisibility(View.INVISIBLE);
            binding.actionButton2.setVisibility(View.GONE);
        }
    }
}
