/*
 * Shows one comic page inside a zoomable PhotoView with a progress bar, loads the page image in
 * the background and frees its bitmaps on request. setArticle must run first, because it binds the
 * child views and the article that loadImage, releaseImages and setScrollOffsetX all read.
 * PageLoadTask loads the page data off the main thread through DataManager. Back on the main
 * thread, it reveals the image view and fills it either from ImageCache or from the article's
 * bitmap.
 */
package cz.dornetix.reflex.ui.issue;

import app.cnc.ScreenUtils;
import app.cnc.BackgroundTask;
import app.cnc.ImageCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.github.chrisbanes.photoview.PhotoView;

import java.lang.ref.WeakReference;

import app.article.Article;
import cz.dornetix.reflex.R;
import app.data.DataManager;

/**
 * Issue comic book page view
 */
public class ComixPageView extends RelativeLayout {

    private Article article;
    private PhotoView photoView;
    private ProgressBar progressBar;

    public ComixPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Delete all local copies of page bitmaps
     */
    public void releaseImages() {
        // Bitmaps are recycled only for layout 1; for any other layout only the text fields below
        // are cleared.
        if(article.getLayout() == 1) {
            Bitmap articleBitmap = article.getImage();
            if((articleBitmap != null) && !articleBitmap.isRecycled()) {
                articleBitmap.recycle();
            }
            article.setImage(null);
            Drawable drawable = photoView.getDrawable();
            // The view is emptied before its old bitmap is recycled, so it never draws a recycled
            // bitmap; the cast below expects the view to hold a BitmapDrawable.
            photoView.setImageBitmap(null);
            if(drawable != null) {
                Bitmap viewBitmap = ((BitmapDrawable) drawable).getBitmap();
                if((viewBitmap != null) && !viewBitmap.isRecycled()) {
                    viewBitmap.recycle();
                }
            }
        }
        // Text content is dropped for every layout.
        article.setPerex(null);
        article.setContent(null);
    }

    public void loadImage() {
        new PageLoadTask(this).executeOnExecutor(BackgroundTask.DEFAULT_EXECUTOR);
    }

    public Article getArticle() {
        return article;
    }

    /**
     * For issue pages and PDF pages shows the image and loads it
     * Otherwise displays the progress bar
     */
    public void setArticle(Article article) {
        this.article = article;
        photoView = findViewById(R.id.issue_list_image_item);
        progressBar = findViewById(R.id.issue_progress_bar);
        // Position 3 or layout 64 starts loading at once; any other article only shows the
        // progress bar until loadImage is called.
        if(article.getPosition() == 3
                || article.getLayout() == 64) {
            photoView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            loadImage();
        } else {
            photoView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        // Minimum, medium and maximum zoom are 1x, 4x and 5x.
        photoView.setScaleLevels(1.0F, 4.0F, 5.0F);
        photoView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles around the tap point: above 1x it returns to 1x, otherwise it
                // zooms to the 4x medium level.
                if(photoView.getScale() > 1.0f) {
                    photoView.setScale(1.0f, e.getX(), e.getY(), true);
                } else {
                    photoView.setScale(4.0f, e.getX(), e.getY(), true);
                }
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return true;
            }
        });
    }

    /**
     * Shifts the image horizontally by half the screen width scaled by the offset factor
     */
    public void setScrollOffsetX(float offsetFactor) {
        // For example, on a 1080 px wide screen an offset factor of 0.5 puts the image at x = 270,
        // and a factor of -1 puts it at x = -540.
        float width = ScreenUtils.getScreenWidth(getContext());
        photoView.setX(width / 2 * offsetFactor);
    }

    /**
     * Loads the page image in the background and displays it in the view
     */
    private static class PageLoadTask extends BackgroundTask<Void, Void, Integer> {

        /**
         * Held weakly so a pending load does not keep a discarded page view in memory; both task
         * steps skip their work once the view is gone.
         */
        private final WeakReference<ComixPageView> viewRef;

        PageLoadTask(ComixPageView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            ComixPageView view = viewRef.get();
            if(view != null) {
                // Layout 64 articles load through the article store and all others through the
                // issue cache; the task returns -1 when the view has already been collected.
                if(view.article.getLayout() == 64) {
                    return DataManager.getArticleStore().loadArticle(view.article, false);
                } else {
                    return DataManager.getIssueCache().loadArticleContent(view.article);
                }
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            ComixPageView view = viewRef.get();
            if(view != null) {
                // Shows the image view whatever the load returned. Layout 64 fetches the detail
                // image by URL; other layouts show the article's bitmap with a fade-in, but only
                // when a bitmap was loaded.
                view.photoView.setVisibility(VISIBLE);
                view.progressBar.setVisibility(GONE);
                if(view.article.getLayout() == 64) {
                    ImageCache.request(view.article.getDetailImageUrl()).into(view.photoView);
                } else if(view.article.getImage() != null) {
                    view.photoView.setImageBitmap(view.article.getImage());
                    view.photoView.startAnimation(AnimationUtils.loadAnimation(view.getContext(),
                            android.R.anim.fade_in));
                }
            }
        }
    }
}
