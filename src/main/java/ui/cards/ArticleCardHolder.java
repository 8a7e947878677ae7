package ui.cards;

import views.ItemClickListener;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.article.Article;
import app.data.DataManager;
import base.BaseViewHolder;
import app.ui.binding.ListItemBinding;
import app.cnc.BackgroundTask;
import app.cnc.ImageCache;
import app.cnc.ScreenUtils;

import cz.dornetix.reflex.R;

import java.lang.ref.WeakReference;

public class ArticleCardHolder extends BaseViewHolder<ListItemBinding> {

    private ItemClickListener listener;

    private Article article;

    private ArticleCardHolder(ListItemBinding binding) {
        super(binding);

        // attach listeners
        binding.container.setOnClickListener(v -> onItemClicked(binding, v));
    }

    public static ArticleCardHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new ArticleCardHolder(ListItemBinding.inflate(inflater, parent, false));
    }

    /**
     * Handle click event on the whole item and pass the click to the listener.
     */
    @SuppressWarnings("all")
    private void onItemClicked(ListItemBinding binding, View v) {
        if (listener != null) {
            listener.onItemClick(article, binding.icon);
        }
    }

    /**
     * Adjust cover height to match the card width
     */
    private void adjustCoverHeight(Context context) {

        // determine card width
        int width = ScreenUtils.getScreenWidth(context);
        // && binds tighter than ||, so this means tablet, or small tablet in landscape.
        if (ScreenUtils.isTablet(context) || ScreenUtils.isSmallTablet(context) && ScreenUtils.isLandscape(context)) {
            width = (int) context.getResources().getDimension(R.dimen.card_width);
        }

        // cover height is always the same
        binding.getRoot().measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        // Cover ratio is 270:170. For example, an icon 540 wide gets a height of 340.
        int height = binding.icon.getMeasuredWidth() * 170 / 270;
        binding.icon.getLayoutParams().height = height;
    }

    /**
     * Bind the item.
     */
    @SuppressWarnings("ConstantConditions")
    public void bind(final Article article) {
        this.article = article;

        // size the cover
        adjustCoverHeight(getContext());

        // bind the label
        binding.label.setText(article.getTitle());
        if (TextUtils.isEmpty(article.getCategory())) {
            binding.subtitle.setVisibility(View.GONE);
        } else {
            binding.subtitle.setText(article.getCategory());
            binding.subtitle.setVisibility(View.VISIBLE);
        }
        binding.title.setText(article.getAuthor());

        // bind the cover image if present
        if (!TextUtils.isEmpty(article.getImageUrl())) {
            binding.card.setVisibility(View.VISIBLE);
            binding.subtitle.setText(article.getCategory());
            binding.subtitle.setVisibility(TextUtils.isEmpty(article.getCategory()) ? View.GONE : View.VISIBLE);
            new ImageLoadTask(article, binding.icon).executeOnExecutor(BackgroundTask.EXECUTOR);
        } else {
            binding.card.setVisibility(View.GONE);
            binding.icon.setImageBitmap(null);
        }

        // combined content description
        itemView.setContentDescription(article.getLabel());
    }

    /**
     * @param listener Where click events are bound
     */
    public ArticleCardHolder setListener(ItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    private static class ImageLoadTask extends BackgroundTask<Void, Void, Bitmap> {
        private final WeakReference<ImageView> imageRef;
        private final Article item;

        ImageLoadTask(final Article item, final ImageView image) {
            this.item = item;

            imageRef = new WeakReference<>(image);

            // fix the scroll issue when the cover is not yet ready
            String recent = (String) image.getTag();
            // The view was showing another article's cover. It is cleared so the old image doesn't
            // linger while the new one loads.
            if (recent != null && !recent.equals(item.getIdText())) {
                image.setImageBitmap(null);
            }

            // mark the image
            image.setTag(item.getIdText());
        }

        @Override
        protected Bitmap doInBackground(final Void[] params) {
            return decodeImage(params);
        }

        @Override
        protected void onPostExecute(final Bitmap bmp) {
            showImage(bmp);
        }

        @WorkerThread
        protected Bitmap decodeImage(final Void... params) {
            final ImageView image = imageRef.get();
            // Skips decoding when the view has already been rebound. The constructor set the tag,
            // so it is not null here.
            if (image != null && image.getTag().toString().equals(item.getIdText())) {
                // prepare thumb image in the background
                Bitmap bmp;

                // try cached cover
                bmp = DataManager.getIssueCache().loadThumbnail(item);

                // try online cover
                if (bmp == null) {
                    bmp = ImageCache.getBitmap(item.getImageUrl());
                }
                return bmp;
            }
            return null;
        }

        @MainThread
        protected void showImage(@Nullable final Bitmap bmp) {
            // onPostExecute delegates here, so the superclass call is made here.
            super.onPostExecute(bmp);
            final ImageView image = imageRef.get();
            if (image != null) {
                // check image and the tag
                String tag = image.getTag().toString();
                if (bmp == null || !tag.equals(item.getIdText())) {
                    // don't scale the image if there is no cover or the view is already
                    // used by a different item
                    return;
                }

                // apply dynamic attributes
                final int width = image.getMeasuredWidth();
                // Same 270:170 ratio as adjustCoverHeight, taken from the current measured width.
                image.getLayoutParams().height = width * 170 / 270;

                // apply the cover
                image.setImageBitmap(bmp);
            }
        }

    }

}
