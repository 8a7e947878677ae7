// Stand-in for the PhotoView library (com.github.chrisbanes.photoview, not served by any registry):
// an ImageView that fits its image into the view, zooms by pinch and by setScale, pans a zoomed
// image, and passes taps, double taps, flings and drags to the listeners the app sets.
// Scale changes are applied at once (the animate flag is accepted, no animation is run).
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public interface OnViewDragListener {
        void onDrag(float dx, float dy);
    }

    public interface OnSingleFlingListener {
        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];

    private float minScale = 1.0f;
    private float maxScale = 3.0f;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private OnViewDragListener dragListener;
    private OnSingleFlingListener flingListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress())
                    return false;
                onDrag(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return flingListener != null && flingListener.onFling(e1, e2, velocityX, velocityY);
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float target = getScale() * detector.getScaleFactor();
                target = Math.max(minScale, Math.min(maxScale, target));
                setScale(target, detector.getFocusX(), detector.getFocusY(), false);
                return true;
            }
        });
    }

    public float getScale() {
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * A scale outside the limits is silently ignored here, while the PhotoView library throws an
     * IllegalArgumentException.
     */
    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        if (scale < minScale || scale > maxScale)
            return;
        float factor = scale / getScale();
        zoomMatrix.postScale(factor, factor, focalX, focalY);
        applyMatrix();
    }

    /**
     * mediumScale is ignored and the order of the three levels is not checked, unlike the library,
     * which rejects levels out of order and uses the medium level for its double-tap zoom.
     */
    public void setScaleLevels(float minimumScale, float mediumScale, float maximumScale) {
        minScale = minimumScale;
        maxScale = maximumScale;
    }

    /**
     * This stub has no double-tap zoom of its own, so a double tap does nothing unless a listener
     * is set here; the library zooms through its scale levels on a double tap by default.
     */
    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        gestureDetector.setOnDoubleTapListener(listener);
    }

    public void setOnSingleFlingListener(OnSingleFlingListener listener) {
        flingListener = listener;
    }

    public void setOnViewDragListener(OnViewDragListener listener) {
        dragListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor may set an image before the fields of this class exist.
        if (zoomMatrix == null)
            return;
        zoomMatrix.reset();
        updateBaseMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        if (changed)
            updateBaseMatrix();
        return changed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ViewParent parent = getParent();
        // A zoomed image keeps the gesture; at the base scale the parent (a pager) may take it.
        if (parent != null && event.getActionMasked() == MotionEvent.ACTION_DOWN)
            parent.requestDisallowInterceptTouchEvent(getScale() > minScale);
        boolean handled = scaleDetector.onTouchEvent(event);
        handled = gestureDetector.onTouchEvent(event) || handled;
        return handled || super.onTouchEvent(event);
    }

    private void onDrag(float dx, float dy) {
        if (dragListener != null)
            dragListener.onDrag(dx, dy);
        if (getScale() <= minScale)
            return;
        zoomMatrix.postTranslate(dx, dy);
        applyMatrix();
        // At a horizontal edge the parent may take over the swipe.
        RectF rect = displayRect();
        ViewParent parent = getParent();
        if (parent != null && rect != null)
            parent.requestDisallowInterceptTouchEvent(!(rect.left >= 0 && dx > 0) && !(rect.right <= getWidth() && dx < 0));
    }

    private void updateBaseMatrix() {
        Drawable drawable = getDrawable();
        baseMatrix.reset();
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF target = new RectF(0, 0, getWidth(), getHeight());
            baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private RectF displayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null)
            return null;
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(rect);
        return rect;
    }

    /** Keeps the image inside the view (centred where it is smaller) and draws it. */
    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        RectF rect = displayRect();
        if (rect != null) {
            float dx = 0, dy = 0;
            if (rect.width() <= getWidth())
                dx = (getWidth() - rect.width()) / 2 - rect.left;
            else if (rect.left > 0)
                dx = -rect.left;
            else if (rect.right < getWidth())
                dx = getWidth() - rect.right;
            if (rect.height() <= getHeight())
                dy = (getHeight() - rect.height()) / 2 - rect.top;
            else if (rect.top > 0)
                dy = -rect.top;
            else if (rect.bottom < getHeight())
                dy = getHeight() - rect.bottom;
            if (dx != 0 || dy != 0) {
                zoomMatrix.postTranslate(dx, dy);
                drawMatrix.set(baseMatrix);
                drawMatrix.postConcat(zoomMatrix);
            }
        }
        setImageMatrix(drawMatrix);
    }
}
