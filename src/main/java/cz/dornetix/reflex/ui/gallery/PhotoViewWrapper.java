/*
 * Lets a PhotoView keep its own drag gestures inside a scrolling parent such as a ScrollView. The
 * wrapper never consumes touches itself; it only tells its parent whether it may intercept, based
 * on the child's request, multi-touch and the last drag delta reported by the PhotoView.
 */
package cz.dornetix.reflex.ui.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.github.chrisbanes.photoview.PhotoView;

// Tato komponenta dovoluje převzít přednostní správu vlastního scrollovaní i přesto, že
// je uvažepa ve hierarchii parent ScrollView či podobné komponenty.

public class PhotoViewWrapper extends FrameLayout {

    /**
     * Last value requested by a child, reapplied to the parent on every intercept check.
     */
    boolean disallowIntercept = false;

    float dragX = 0f;
    float dragY = 0f;

    public PhotoViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps only the latest drag delta, not a running total.
     */
    private void recordDrag(float dx, float dy) {
        dragX = dx;
        dragY = dy;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            // nastavení hlídače pro přetahování
            PhotoView image = (PhotoView) getChildAt(0);
            image.setOnViewDragListener((dx, dy) -> recordDrag(dx, dy));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean multi = ev.getPointerCount() > 1;
        ViewParent scrollView = getParent();
        if (scrollView != null) {
            scrollView.requestDisallowInterceptTouchEvent(disallowIntercept || multi);
        }
        // Returning false leaves every event with the children.
        return false;
    }


    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        this.disallowIntercept = disallowIntercept;
        ViewParent scrollView = getParent();
        if (disallowIntercept) {
            if (scrollView != null) {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        } else {
            // Interception goes back to the parent only for a horizontal drag of at least 10 px
            // that outweighs the vertical part, e.g. dx 15, dy 5; otherwise the parent keeps its
            // previous state.
            if (Math.abs(dragX) >= 10) {
                if (Math.abs(dragX) > Math.abs(dragY)) {
                    if (scrollView != null) {
                        scrollView.requestDisallowInterceptTouchEvent(false);
                    }
                }
            }
        }
    }
}
