/*
 * Every touch goes to a pinch detector and a gesture detector. Pinches change zoom, kept between 1
 * and maxZoom, and scale the user matrix about the fingers' focus; drags translate it only while
 * zoomed; a confirmed single tap calls performClick. applyMatrix combines a fit-to-view base
 * matrix with that user matrix each time, so the user's zoom and pan are relative to the fitted
 * picture.
 */
package com.callavia.app;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** TouchImageView
 *  An ImageView that zooms with a pinch (up to its maximum zoom) and pans with a drag; a single
 *  tap still reaches its click listener.
 */
public class TouchImageView extends ImageView {
    /**
     * Upper bound for pinches; setMaxZoom changes it but does not reduce a zoom that is already
     * above it.
     */
    private float maxZoom = 3f;
    private float zoom = 1f;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the requested zoom and scales the matrix only by the part that was
                // allowed: at zoom 2.5 with a maximum of 3, a pinch factor of 1.6 asks for 4, is
                // clamped to 3, and the matrix is scaled by 3 / 2.5 = 1.2.
                float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At zoom 1 drags are ignored, so the fitted picture can't be moved; the scroll
                // distances are the last position minus the current one, negated so the image
                // moves with the finger.
                if (zoom > 1f) {
                    matrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }
        });
    }

    public void setMaxZoom(float max) {
        maxZoom = max;
    }

    public float getCurrentZoom() {
        return zoom;
    }

    private void applyMatrix() {
        setScaleType(ScaleType.MATRIX);
        Matrix m = new Matrix();
        // Before layout, or without a drawable, the base stays identity and only the user matrix
        // applies.
        if (getDrawable() != null && getWidth() > 0) {
            // fit the picture to the view first, then apply the user's zoom and pan
            float fit = Math.min((float) getWidth() / getDrawable().getIntrinsicWidth(), (float) getHeight() / getDrawable().getIntrinsicHeight());
            m.setScale(fit, fit);
            // Centres the fitted picture: a 1000x500 image in a 500x500 view gives fit 0.5, a
            // 500x250 picture shifted 125 down.
            m.postTranslate((getWidth() - fit * getDrawable().getIntrinsicWidth()) / 2f, (getHeight() - fit * getDrawable().getIntrinsicHeight()) / 2f);
        }
        m.postConcat(matrix);
        setImageMatrix(m);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always consumes the event so the detectors see the whole gesture; clicks therefore come
        // only from onSingleTapConfirmed.
        return true;
    }
}
