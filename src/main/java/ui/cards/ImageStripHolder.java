/*
 * Shows one horizontal strip of issue covers, or a progress bar while the list is still null. The
 * constructor fixes the cover size from a dimension resource and a 600 x 802 ratio. bind rebuilds
 * the strip on each call, adding image views until their widths pass the content width. A tap on
 * the item content calls the single ClickListener, and no item is passed.
 */
package ui.cards;

import app.cnc.ImageCache;
import app.cnc.ScreenUtils;
import app.article.Issue;

import cz.dornetix.reflex.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ImageStripHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
    public interface ClickListener {
        void onItemClick();
    }

    /**
     * Holds the images layout, not the holder's root view, and hides the ViewHolder field of the
     * same name inside this class.
     */
    private final View itemView;
    private final LinearLayout container;
    private final ProgressBar progressBar;
    private final int itemHeight;
    private final int itemWidth;
    private ClickListener listener;

    private ImageStripHolder(View itemView) {
        super(itemView);

        this.itemView = itemView.findViewById(R.id.images_layout);
        this.container = itemView.findViewById(R.id.images_container);
        this.progressBar = itemView.findViewById(R.id.progress_bar);
        // Integer arithmetic truncates the width. For example, a height of 401 px gives 401 * 600
        // / 802 = 300 px.
        this.itemHeight = (int) itemView.getResources().getDimension(R.dimen.list_image_width);
        // cover aspect ratio 600 x 802
        this.itemWidth = itemHeight * 600 / 802;

        // The strip stays hidden until bind receives a non-null list.
        this.itemView.setVisibility(View.GONE);
        itemView.findViewById(R.id.item_content).setOnClickListener(this);
    }

    public static ImageStripHolder create(LayoutInflater inflater, ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.item_image_list, parent, false);
        return new ImageStripHolder(itemView);
    }

    public ImageStripHolder setListener(ClickListener listener) {
        this.listener = listener;
        return this;
    }

    public void bind(List<Issue> articles) {
        if (articles != null) {
            Context context = container.getContext();
            // Old image views are removed, so a recycled holder does not keep covers from an
            // earlier list.
            container.removeAllViews();

            int margins = (int) context.getResources().getDimension(R.dimen.materialUnit);
            int availableSpace = ScreenUtils.getContentWidth(context);
            // A single LayoutParams object with a right margin is shared by every image view.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemHeight);
            params.setMargins(0, 0, margins, 0);

            int totalWidth = 0;
            for (int i = 0; i < articles.size(); i ++) {
                Issue issue = articles.get(i);

                ImageView imageView = new ImageView(context);
                imageView.setLayoutParams(params);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_background));

                container.addView(imageView);
                ImageCache.request(issue.getThumbnailUrl()).into(imageView);

                // stop once the visible width is filled
                totalWidth += (itemWidth + margins);
                // The image is added before this check, so the one that crosses the limit is still
                // shown; e.g. 300 px items with 16 px margins and 1000 px of space give totals of
                // 316, 632, 948 and 1264, so four images are added.
                if (totalWidth > availableSpace)
                    break;
            }

            itemView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            // A null list means the data is not loaded yet, so the strip is hidden and the
            // progress bar is shown.
            itemView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null)
            listener.onItemClick();
    }
}
