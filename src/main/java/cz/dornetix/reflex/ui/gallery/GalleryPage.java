/*
 * Displays one gallery picture full screen as a zoomable photo with a caption, a spinner and a
 * placeholder. bind looks up the child views and wires double-tap zoom, single tap and swipe-down
 * to the PageListener, so it must run before any other method. showPage either starts a
 * BitmapLoadTask for pictures with a URL or shows the bitmap the Picture already holds, and both
 * paths report a missing image through onPageUnavailable. recycle cancels a pending load and frees
 * bitmaps the Picture owns, readying the page for another picture.
 */
package cz.dornetix.reflex.ui.gallery;

import app.article.Picture;
import app.cnc.BackgroundTask;
import app.cnc.ImageCache;
import app.cnc.ScreenUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;

import java.lang.ref.WeakReference;

import cz.dornetix.reflex.R;
import app.ui.ViewHighlighter;

public class GalleryPage extends RelativeLayout {

    public interface PageListener {
        void onPageUnavailable(GalleryPage page, Picture picture);
        void onSingleTap();
        void onSwipeDown();
    }

    private PageListener listener;
    private Picture page;
    private TextView caption;
    private ProgressBar progressBar;
    private View placeholderView;
    private PhotoView photoView;
    private BitmapLoadTask loadTask;

    /**
     * Base caption padding read from the layout in bind; setCaptionPadding adds insets to these
     * values, so repeated calls don't pile up.
     */
    private int paddingTop = 0;
    private int paddingLeft = 0;


    public GalleryPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reports a swipe down only when the photo is unzoomed, the gesture starts below twice the
     * action bar height, moves down and is more than 1.5 times as vertical as horizontal; e.g. dx
     * 40, dy 100 passes since 100 > 60. Returning false leaves the fling to PhotoView.
     */
    private boolean onFling(PageListener listener, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (photoView.getScale() != 1.0f)
            return false;
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        if ((e1.getY() > ScreenUtils.getActionBarHeight(getContext()) * 2) && (dy > 0) && (Math.abs(dy) > Math.abs(dx) * 1.5f) && listener != null) {
            listener.onSwipeDown();
        }
        return false;
    }

    /**
     * contentInsets is read as start, top, end, bottom and needs four entries; the base padding is
     * captured before setCaptionPadding changes it.
     */
    public void bind(PageListener listener, int[] contentInsets) {
        this.listener = listener;

        caption = findViewById(R.id.albumItemText);
        progressBar = findViewById(R.id.albumProgressSpinner);
        placeholderView = findViewById(R.id.albumPlaceholder);
        paddingLeft = caption.getPaddingLeft();
        paddingTop = caption.getPaddingTop();
        setCaptionPadding(contentInsets[0], contentInsets[1], contentInsets[2], contentInsets[3]);

        photoView = findViewById(R.id.albumItemPhoto);
        // Double tap toggles between the 1x and 4x levels; pinching can still reach 5x.
        photoView.setScaleLevels(1.0f, 4.0f, 5.0f);
        photoView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (photoView.getScale() > 1.0f) {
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
                if (listener != null) {
                    listener.onSingleTap();
                }
                return true;
            }
        });
        photoView.setOnSingleFlingListener((e1, e2, velocityX, velocityY) -> onFling(listener, e1, e2, velocityX, velocityY));
    }

    /**
     * Puts the larger of the start and end insets on both sides on top of the base left padding;
     * e.g. start 0, end 48, base 16 gives 64 left and right. The bottom becomes the bottom inset
     * plus the base top padding.
     */
    public void setCaptionPadding(int start, int top, int end, int bottom) {
        int paddingFinal = Math.max(start, end);
        caption.setPadding(
                paddingFinal + paddingLeft,
                paddingTop,
                paddingFinal + paddingLeft,
                bottom + paddingTop);
    }

    /**
     * Bitmaps are recycled only for pictures without a URL, whose bitmap is held by the Picture
     * itself; URL-loaded bitmaps come from ImageCache and are only detached from the view.
     */
    public void recycle() {
        // cancel previous task, if any
        if (loadTask != null) {
            // Cancelling first stops a running load from writing into this page after it shows
            // another picture.
            loadTask.cancel(true);
            loadTask = null;
        }

        // recycle bitmaps
        if (page != null && TextUtils.isEmpty(page.getUrl())) {
            // recycle picture bitmap
            Bitmap bitmap = page.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            page.setBitmap(null);
            // recycle displayed bitmap
            Drawable drawable = photoView.getDrawable();
            // The view drops the drawable before its bitmap is recycled, so it never draws a
            // recycled bitmap.
            photoView.setImageBitmap(null);
            if (drawable != null) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        } else {
            photoView.setImageBitmap(null);
        }
    }

    /**
     * This does not cancel an earlier load, so a reused page should be recycled first. A hidden
     * caption is INVISIBLE rather than GONE, so the layout does not shift.
     */
    public void showPage(Picture page, boolean showCaption) {
        this.page = page;

        caption.setText(page.getLabel());
        caption.setVisibility(
                ((!TextUtils.isEmpty(page.getLabel())) && showCaption)
                ? View.VISIBLE
                : View.INVISIBLE);
        placeholderView.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(page.getUrl())) {
            progressBar.setVisibility(View.VISIBLE);
            // The task holds this page and the application context only through weak references,
            // so it does not keep the page alive while loading.
            loadTask = new BitmapLoadTask(this, page, getContext().getApplicationContext());
            loadTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
        } else {
            photoView.setImageBitmap(page.getBitmap());
            progressBar.setVisibility(View.GONE);
            if (page.getBitmap() != null) {
                photoView.setAlpha(0f);
                ViewHighlighter.fadeIn(photoView);
            } else {
                placeholderView.setVisibility(View.VISIBLE);
                if (listener != null) {
                    listener.onPageUnavailable(this, page);
                }
            }
        }
    }

    /**
     * Slides the caption up from, or down by, its own height; nothing happens for an empty
     * caption. Fill-after is off, so the view snaps back and visibility is forced VISIBLE during
     * the run and set to the final state at the end.
     */
    public void setBarsVisible(final boolean visible) {
        if ((caption.getText() != null) && (caption.getText().length() > 0)) {
            // Exact screen width and an unspecified height (spec 0) give the caption's real height
            // even while it is invisible.
            caption.measure(
                    View.MeasureSpec.makeMeasureSpec(ScreenUtils.getScreenWidth(getContext()), View.MeasureSpec.EXACTLY),
                    0);
            int h = caption.getMeasuredHeight();
            Animation animation = new TranslateAnimation(0, 0, visible ? h : 0, visible ? 0 : h);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setDuration(250);
            animation.setFillAfter(false);
            caption.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    caption.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    caption.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    public void setScrollOffsetX(float scrollOffset) {
        // Moves the photo by half the screen width per unit of offset; e.g. offset 0.5 on a 1080
        // px screen shifts it 270 px.
        photoView.setX((ScreenUtils.getScreenWidth(getContext()) / 2.0f) * scrollOffset);
    }

    private static class BitmapLoadTask extends BackgroundTask<Void, Void, Bitmap> {

        private final WeakReference<GalleryPage> pageRef;
        private final WeakReference<Context> contextRef;
        private final Picture photo;
        /**
         * Checked before fetching so bitmaps already in the cache skip the fade-in and appear at
         * once.
         */
        private boolean fromCache;

        BitmapLoadTask(final GalleryPage page, final Picture photo, final Context context) {
            this.pageRef = new WeakReference<>(page);
            this.contextRef = new WeakReference<>(context);
            this.photo = photo;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            GalleryPage page = pageRef.get();
            Context context = contextRef.get();
            // Either reference may be cleared while the task waits; returning null then skips the
            // fetch.
            if ((page == null) || (context == null)) {
                return null;
            }
            fromCache = ImageCache.isCached(photo.getUrl());
            return ImageCache.getBitmap(photo.getUrl());
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            GalleryPage page = pageRef.get();
            // Nothing happens once the page is collected; a null bitmap shows the placeholder and
            // notifies the listener.
            if (page != null) {
                page.progressBar.setVisibility(View.GONE);
                page.photoView.setImageBitmap(bitmap);
                if (bitmap != null) {
                    if (!fromCache) {
                        page.photoView.setAlpha(0f);
                        ViewHighlighter.fadeIn(page.photoView);
                    }
                } else {
                    page.placeholderView.setVisibility(View.VISIBLE);
                    if (page.listener != null) {
                        page.listener.onPageUnavailable(page, photo);
                    }
                }
                // Cleared so a later recycle has nothing to cancel.
                page.loadTask = null;
            }
        }
    }
}
