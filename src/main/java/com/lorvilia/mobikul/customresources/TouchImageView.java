/*
 * Keeps one Matrix as the whole state of the picture. fit resets it whenever the drawable or the
 * view size changes, and zooms and drags post changes onto it, each followed by settle to pull the
 * image back into place. Touch events feed both gesture detectors first; after that, a one-finger
 * move outside a pinch pans. The same image rectangle, mapped through the matrix, serves both
 * settle and the paging test.
 */
package com.lorvilia.mobikul.customresources;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * An image shown whole, that pinch or double tap zooms (up to MAX_ZOOM times) and a drag pans; a
 * single tap shows or hides the thumbnail strip. canScrollHorizontally tells whether the image can
 * still pan that way, so that ExtendedViewPager turns the page only when it cannot.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;
    private final Matrix mMatrix = new Matrix();
    private final RectF mRect = new RectF();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    // Zoom relative to the fitted image: 1 shows the whole image.
    private float mZoom = 1f;
    /**
     * Last seen pointer position; each move pans by the difference between it and the current
     * position.
     */
    private float mLastX;
    private float mLastY;

    public TouchImageView(Context context, final View thumbnailStrip) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is relative to the previous report, so multiplying by it gives
                // the new absolute zoom, which zoom then clamps.
                zoom(mZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                thumbnailStrip.setVisibility(thumbnailStrip.getVisibility() == VISIBLE ? GONE : VISIBLE);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles: any zoom above 1 returns to the fitted view, and otherwise the image
                // zooms to half of MAX_ZOOM (2x) around the tap.
                zoom(mZoom > 1f ? 1f : MAX_ZOOM / 2, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /** Shows the whole image, centred, as large as the view allows. */
    private void fit() {
        // Returns early before layout (width 0) or for a drawable with no intrinsic size. Example:
        // a 1000x500 view and a 2000x2000 image give scale min(0.5, 0.25) = 0.25, a 500x500 image,
        // shifted by (250, 0) to centre it.
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((getWidth() - scale * drawable.getIntrinsicWidth()) / 2, (getHeight() - scale * drawable.getIntrinsicHeight()) / 2);
        mZoom = 1f;
        setImageMatrix(mMatrix);
    }

    private void zoom(float zoom, float x, float y) {
        // Clamped to 1..MAX_ZOOM, and the matrix is scaled about the focus point by the ratio to
        // the current zoom: from zoom 2, a request of 6 becomes 4, which is a post-scale of 2.
        zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
        mMatrix.postScale(zoom / mZoom, zoom / mZoom, x, y);
        mZoom = zoom;
        settle();
    }

    /** Moves the image so that it covers the view where it is larger and is centred where smaller. */
    private void settle() {
        // Runs after every change, so an image larger than the view never shows a gap at an edge,
        // and a smaller one stays centred.
        if (imageRect() != null) {
            mMatrix.postTranslate(shift(mRect.left, mRect.right, getWidth()), shift(mRect.top, mRect.bottom, getHeight()));
            setImageMatrix(mMatrix);
        }
    }

    private static float shift(float start, float end, int size) {
        // The image fits, so it is centred. Example: size 500 and an image from 100 to 300 shift
        // by (500 - 300 - 100) / 2 = 50, to 150..350.
        if (end - start <= size) {
            return (size - end - start) / 2;
        }
        // The image is too large: a gap on the start side moves it back by start, a gap on the end
        // side moves it by size - end, and otherwise it stays.
        return start > 0 ? -start : end < size ? size - end : 0;
    }

    /** Where the image is drawn now, or null without an image. */
    private RectF imageRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        mRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(mRect);
        return mRect;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // The half-pixel margin lets an edge that settle aligned, give or take float rounding,
        // count as reached.
        return imageRect() != null && (direction < 0 ? mRect.left < -0.5f : mRect.right > getWidth() + 0.5f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // When the first of two fingers lifts, the drag goes on from the other one.
        int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        // Pans only while one finger is down and no pinch is running, so the focus movement of a
        // pinch is not added as a drag.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
            mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
            settle();
        }
        // Recorded on every event, down included, so the first move of a new touch starts from the
        // finger's own position.
        mLastX = event.getX(index);
        mLastY = event.getY(index);
        return true;
    }
}
