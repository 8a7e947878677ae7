/*
 * Shows two articles side by side in one list row, with each half built from the same view ids
 * looked up inside its own child of the root LinearLayout. The constructor measures the row once
 * at full screen width, sizes both image containers to a 270 x 170 ratio, and tags each clickable
 * area with its index. bind stores both articles and fills each half through bindRow. onClick uses
 * the tag to pass the matching article and its image view to the ItemClickListener.
 */
package ui.cards;

import app.cnc.ImageCache;
import app.article.Article;

import cz.dornetix.reflex.R;

import views.ItemClickListener;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cnc.ScreenUtils;

public class DualRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
    private final RowViews firstViews;
    private final RowViews secondViews;
    private Article firstItem;
    private Article secondItem;
    private ItemClickListener listener;

    private DualRowHolder(View itemView) {
        super(itemView);

        LinearLayout container = (LinearLayout) itemView;
        this.firstViews = new RowViews();
        // The root must be a LinearLayout whose first two children are the halves; getChildAt(0)
        // and getChildAt(1) fix which half is first and which is second.
        this.firstViews.root = container.getChildAt(0);
        this.firstViews.container = this.firstViews.root.findViewById(R.id.image_container);
        this.firstViews.image = this.firstViews.root.findViewById(R.id.main_image);
        this.firstViews.categoryText = this.firstViews.root.findViewById(R.id.category);
        this.firstViews.subtitleText = this.firstViews.root.findViewById(R.id.subtitle);
        this.firstViews.overlay = this.firstViews.root.findViewById(R.id.lock_container);

        this.secondViews = new RowViews();
        this.secondViews.root = container.getChildAt(1);
        this.secondViews.container = this.secondViews.root.findViewById(R.id.image_container);
        this.secondViews.image = this.secondViews.root.findViewById(R.id.main_image);
        this.secondViews.categoryText = this.secondViews.root.findViewById(R.id.category);
        this.secondViews.subtitleText = this.secondViews.root.findViewById(R.id.subtitle);
        this.secondViews.overlay = this.secondViews.root.findViewById(R.id.lock_container);

        // Measuring at exactly the screen width, with an unspecified height spec, gives the first
        // container a measured width before the row is attached.
        itemView.measure(View.MeasureSpec.makeMeasureSpec(ScreenUtils.getScreenWidth(itemView.getContext()),
                View.MeasureSpec.EXACTLY), 0);

        // image aspect ratio 270 x 170
        int width = this.firstViews.container.getMeasuredWidth();
        int height = width * 170 / 270;
        // Integer math truncates, e.g. a 500 px width gives 500 * 170 / 270 = 314 px; the second
        // container takes the first's height so both halves match.
        this.firstViews.container.getLayoutParams().height = height;
        this.secondViews.container.getLayoutParams().height = height;

        // the tag holds the row index used in onClick
        View click = this.firstViews.root.findViewById(R.id.item_content);
        click.setTag(0);
        click.setOnClickListener(this);
        click = this.secondViews.root.findViewById(R.id.item_content);
        click.setTag(1);
        click.setOnClickListener(this);
    }

    public static DualRowHolder create(LayoutInflater inflater, ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.item_article_double, parent, false);
        return new DualRowHolder(itemView);
    }

    private void bindRow(Article article, RowViews views) {
        // A null article makes its half INVISIBLE, so the half keeps its space and the row layout
        // does not shift.
        if (article != null) {
            views.subtitleText.setText(article.getTitle());

            // Exclusive articles show the lock overlay instead of the category; for the others the
            // category shows only when it is non-empty.
            if (article.isExclusive()) {
                views.overlay.setVisibility(View.VISIBLE);
                views.categoryText.setVisibility(View.GONE);
            } else {
                views.overlay.setVisibility(View.GONE);
                if (TextUtils.isEmpty(article.getCategory())) {
                    views.categoryText.setVisibility(View.GONE);
                } else
                    views.categoryText.setVisibility(View.VISIBLE);

                views.categoryText.setText(article.getCategory());
            }

            ImageCache.request(article.getImageUrl()).into(views.image);
            // The content description comes from the article label.
            views.root.setContentDescription(article.getLabel());
            views.root.setVisibility(View.VISIBLE);
        } else
            views.root.setVisibility(View.INVISIBLE);
    }

    /**
     * Either article may be null; firstItem and secondItem are what onClick later hands to the
     * listener.
     */
    public void bind(Article firstArticle, Article secondArticle) {
        this.firstItem = firstArticle;
        this.secondItem = secondArticle;

        bindRow(firstArticle, this.firstViews);
        bindRow(secondArticle, this.secondViews);
    }

    public DualRowHolder setListener(ItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        // The tag holds the Integer set in the constructor and is unboxed here; index 0 picks the
        // first article and image, and anything else picks the second.
        int index = (int) v.getTag();
        if (listener != null)
            listener.onItemClick(index == 0 ? firstItem : secondItem, (index == 0 ? firstViews : secondViews).image);
    }

    /**
     * Holds the views of one half, so that bindRow can fill either half with the same code.
     */
    private static class RowViews {
        View root;

        View container;
        ImageView image;
        TextView categoryText;
        TextView subtitleText;
        View overlay;
    }
}
