/*
 * Shows one bitmap that the user can pan, pinch-zoom and double-tap zoom, all through a single
 * Matrix that onDraw applies. The scale and translation fields mirror that matrix and are re-read
 * from it after each change; minScale is the fit-to-view scale set when a bitmap or a new size
 * arrives, and maxScale is fixed at 8. A double tap runs scaleRunnable, which steps the scale
 * toward a target on a Handler. Lifting a finger or finishing a double-tap zoom calls
 * clampToBounds, which starts translateRunnable to ease the image back inside the view. While
 * either animation runs, the animating flag makes onTouchEvent ignore touches.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ZoomImageView extends View {

    private int viewWidth;
    private int viewHeight;

    private Bitmap bitmap = null;
    private Paint paint;

    /**
     * Current transform drawn by onDraw; savedMatrix holds a copy taken at touch down or
     * second-finger down, and each move rebuilds from that copy so changes stay relative to the
     * gesture start.
     */
    private final Matrix matrix = new Matrix();
    private final Matrix savedMatrix = new Matrix();
    /**
     * Mirrors the matrix's x scale; minScale is the fit scale, and clampToBounds scales back up to
     * it whenever a touch ends below it.
     */
    private float scale;
    private float minScale;

    private float translateX;
    private float translateY;

    private final PointF startPoint = new PointF();
    // 0: none, 1: drag, 2: pinch
    private int touchMode = 0;

    private boolean animating = false;
    private final Handler handler = new Handler();
    /**
     * Translation target chosen by clampToBounds and approached step by step by translateRunnable.
     */
    private float targetX;
    private float targetY;

    /**
     * Per-step multiplier of scaleRunnable, where 1 means no further step; pivotX and pivotY keep
     * the double-tap point as the zoom centre.
     */
    private float animScale;
    private float targetScale;
    private float pivotX;
    private float pivotY;
    private final float maxScale = 8;

    public ZoomImageView(Context context) {
        super(context);

        setFocusable(true);
        setFocusableInTouchMode(true);
        initPaint();
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Targets maxScale unless the scale is already within 0.1 of it, in which case it returns
         * to the fit scale; taps during an animation are swallowed. Example: from fit 0.54 the
         * target is 8, and a second double tap at 8 goes back to 0.54.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (animating) return true;
            animScale = 1f;
            animating = true;
            pivotX = e.getX();
            pivotY = e.getY();
            if (Math.abs(scale - maxScale) > 0.1) {
                targetScale = maxScale;
            } else {
                targetScale = minScale;
            }
            handler.removeCallbacks(scaleRunnable);
            handler.post(scaleRunnable);
            return true;
        }

        /**
         * Returning false leaves the down event to onTouchEvent, so dragging can still start.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }
    }

    /**
     * Only pointers 0 and 1 are read, which is why this and computeSpacing are called only on
     * second-finger down and in pinch mode.
     */
    private void computeMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2f, y / 2f);
    }

    private float computeSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt((x * x) + (y * y));
    }

    /**
     * Exact float comparison: true only while scale still equals the value copied into minScale,
     * which turns off one-finger dragging at fit size.
     */
    public boolean isAtMinScale() {
        return scale == minScale;
    }

    private final GestureDetector gestureDetector;
    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null && canvas != null) canvas.drawBitmap(bitmap, matrix, paint);
    }

    /**
     * Refits any bitmap already set, since setImageBitmap measures with whatever size the view had
     * when it was called; a size change also discards the current zoom and pan.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        if (bitmap != null) {
            int bh = bitmap.getHeight();
            int bw = bitmap.getWidth();
            float scaleX, scaleY, fitScale;
            // Fit scale is the smaller ratio, so the whole bitmap is visible. For a 1080x1920 view
            // and a 2000x1000 bitmap, fitScale = 0.54, dx = 0 and dy = (1920 - 540) / 2 = 690.
            scaleX = viewWidth / (float) bw;
            scaleY = viewHeight / (float) bh;
            fitScale = Math.min(scaleX, scaleY);
            int dx = (viewWidth - (int) (fitScale * bw)) / 2;
            int dy = (viewHeight - (int) (fitScale * bh)) / 2;
            if (dx < 0)
                dx = 0;
            if (dy < 0)
                dy = 0;
            matrix.setScale(fitScale, fitScale);
            matrix.postTranslate(dx, dy);
            translateX = dx;
            translateY = dy;
            scale = fitScale;
            minScale = scale;
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees each event first; for down events it returns true only on the second
        // tap of a double tap, since onDown returns false.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        if (animating) {
            return true;
        }

        float[] matrixValues = new float[9];

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                if (!animating) {
                    savedMatrix.set(matrix);
                    startPoint.set(event.getX(), event.getY());
                    touchMode = 1;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                // Pinch mode starts only when the fingers are more than 10 px apart; savedMatrix
                // and midPoint then serve as the base for every pinch move.
                startSpacing = computeSpacing(event);
                if (startSpacing > 10f) {
                    savedMatrix.set(matrix);
                    computeMidPoint(midPoint, event);
                    touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging works only above the fit scale; each move shifts the saved matrix by
                // the whole finger offset since touch down.
                if (touchMode == 1 && !animating && !isAtMinScale()) {
                    // move
                    matrix.set(savedMatrix);
                    float dx = event.getX() - startPoint.x;
                    float dy = event.getY() - startPoint.y;
                    matrix.postTranslate(dx, dy);
                    matrix.getValues(matrixValues);
                    translateX = matrixValues[Matrix.MTRANS_X];
                    translateY = matrixValues[Matrix.MTRANS_Y];
                    scale = matrixValues[Matrix.MSCALE_X];
                    invalidate();
                    return true;
                } else if (touchMode == 2 && !animating) {
                    // resize
                    float newDist = computeSpacing(event);
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        // Ratio of current to starting finger distance, applied to the saved
                        // matrix around the pinch midpoint. Example: scale 1 and fingers going
                        // from 200 to 400 px give 2, so scale 2; a product that would reach 8 or
                        // fall to minScale is pinned at that limit.
                        float calculatedScale = newDist / startSpacing;
                        matrix.getValues(matrixValues);
                        scale = matrixValues[Matrix.MSCALE_X];
                        if (scale * calculatedScale <= minScale) {
                            // excess minimum scale
                            matrix.postScale(minScale / scale, minScale / scale, midPoint.x, midPoint.y);
                        } else if (scale * calculatedScale >= maxScale) {
                            // excess maximum scale
                            matrix.postScale(maxScale / scale, maxScale / scale, midPoint.x, midPoint.y);
                        } else {
                            matrix.postScale(calculatedScale, calculatedScale, midPoint.x, midPoint.y);
                        }
                        matrix.getValues(matrixValues);
                        translateX = matrixValues[Matrix.MTRANS_X];
                        translateY = matrixValues[Matrix.MTRANS_Y];
                        scale = matrixValues[Matrix.MSCALE_X];
                    }
                }
                invalidate();
                return true;

            // Lifting any finger ends the gesture, refreshes the mirrored fields and lets
            // clampToBounds pull the image back into place.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                matrix.getValues(matrixValues);
                translateX = matrixValues[Matrix.MTRANS_X];
                translateY = matrixValues[Matrix.MTRANS_Y];
                scale = matrixValues[Matrix.MSCALE_X];
                if (!animating) clampToBounds();
                break;
        }
        invalidate();
        return true;
    }

    /**
     * First restores at least the fit scale around the view centre, then picks a target offset per
     * axis: an image narrower than the view is centred, and a wider one may leave no gap at either
     * edge. Example: a 2160 px wide image in a 1080 px view gives spaceWidth -1080, so translateX
     * 50 targets 0 and -1200 targets -1080.
     */
    private void clampToBounds() {
        if (bitmap == null) return;

        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        scale = matrixValues[Matrix.MSCALE_X];

        // Scale(minimum)
        if (scale < minScale) {
            float calculatedScale = minScale / scale;
            float center_x = viewWidth / 2f;
            float center_y = viewHeight / 2f;
            matrix.postScale(calculatedScale, calculatedScale, center_x, center_y);
            invalidate();
        }

        matrix.getValues(matrixValues);

        scale = matrixValues[Matrix.MSCALE_X];
        translateX = matrixValues[Matrix.MTRANS_X];
        translateY = matrixValues[Matrix.MTRANS_Y];

        boolean moveX = false;
        boolean moveY = false;

        // Image size
        float imageWidth = bitmap.getWidth() * scale;
        float imageHeight = bitmap.getHeight() * scale;

        // Free space
        int spaceWidth = viewWidth - (int) imageWidth;
        int spaceHeight = viewHeight - (int) imageHeight;

        if (spaceWidth < 0) {
            if (translateX > 0) {
                // Excess left
                moveX = true;
                targetX = 0;
            } else if (translateX < spaceWidth) {
                // Excess right
                moveX = true;
                targetX = spaceWidth;
            }
        } else {
            moveX = true;
            targetX = (float) spaceWidth / 2;
        }

        if (spaceHeight < 0) {
            if (translateY > 0) {
                // Excess top
                moveY = true;
                targetY = 0;
            } else if (translateY < spaceHeight) {
                // Excess bottom
                moveY = true;
                targetY = spaceHeight;
            }
        } else {
            moveY = true;
            targetY = (float) spaceHeight / 2;
        }

        // An axis with no correction keeps its current offset as target; the animation starts
        // after 100 ms and replaces any pending one.
        if (moveX || moveY) {
            // Correct location
            if (!moveY) {
                targetY = translateY;
            }
            if (!moveX) {
                targetX = translateX;
            }
            animating = true;
            handler.removeCallbacks(translateRunnable);
            handler.postDelayed(translateRunnable, 100);
        }
    }

    /**
     * Finger distance and midpoint recorded when pinch mode starts; each pinch move scales
     * relative to them.
     */
    private float startSpacing = 1f;
    private final PointF midPoint = new PointF();

    private void initPaint() {
        paint = new Paint();
    }

    /**
     * Moves the image 30% of the remaining gap toward targetX and targetY every 25 ms, then snaps
     * exactly once both gaps are under 5 px. Example: a 100 px gap shrinks to 70, 49, 34.3, 24,
     * 16.8, 11.8, 8.2, 5.8 and 4.0, and the next run snaps.
     */
    private final Runnable translateRunnable = new Runnable() {
        @Override
        public void run() {
            if (Math.abs(targetX - translateX) < 5 && Math.abs(targetY - translateY) < 5) {
                animating = false;
                handler.removeCallbacks(translateRunnable);
                float[] val = new float[9];
                matrix.getValues(val);
                scale = val[Matrix.MSCALE_X];
                translateX = val[Matrix.MTRANS_X];
                translateY = val[Matrix.MTRANS_Y];
                float dx = targetX - translateX;
                float dy = targetY - translateY;
                matrix.postTranslate(dx, dy);
            } else {
                animating = true;
                float[] val = new float[9];
                matrix.getValues(val);
                scale = val[Matrix.MSCALE_X];
                translateX = val[Matrix.MTRANS_X];
                translateY = val[Matrix.MTRANS_Y];
                float dx = (targetX - translateX) * 0.3f;
                float dy = (targetY - translateY) * 0.3f;
                matrix.postTranslate(dx, dy);
                handler.postDelayed(this, 25);
            }
            invalidate();
        }
    };

    /**
     * Multiplies the scale toward targetScale around the tap point every 15 ms until it is within
     * 5% of it, then snaps and calls clampToBounds. Zooming in takes 20% of the remaining ratio
     * per step: from 1 toward 8 the step is 2.4, then at 3.52 about 1.47. Zooming out halves the
     * remaining gap: from 8 toward 0.54 the step is about 0.534.
     */
    private final Runnable scaleRunnable = new Runnable() {
        @Override
        public void run() {
            float newScale = (targetScale / scale);
            float ratio = newScale - 1;
            if (Math.abs(ratio) > 0.05) {
                animating = true;
                if (targetScale > scale) {
                    animScale = 1 + 0.2f * ratio;
                    scale *= animScale;
                    // A step that would overshoot is undone and ends the loop, leaving the rest to
                    // the final snap.
                    if (scale > targetScale) {
                        scale /= animScale;
                        animScale = 1;
                    }
                } else {
                    animScale = 1 - 0.5f * (1 - newScale);
                    scale *= animScale;
                    if (scale < targetScale) {
                        scale /= animScale;
                        animScale = 1;
                    }
                }
                if (animScale != 1f) {
                    matrix.postScale(animScale, animScale, pivotX, pivotY);
                    handler.postDelayed(scaleRunnable, 15);
                    invalidate();
                    return;
                }
            }
            animating = false;
            animScale = 1;
            // The snap scales by whatever factor is left, so the matrix lands on targetScale
            // exactly.
            matrix.postScale(targetScale / scale, targetScale / scale, pivotX, pivotY);
            scale = targetScale;
            handler.removeCallbacks(scaleRunnable);
            invalidate();
            clampToBounds();
        }
    };

    /**
     * A null bitmap keeps the current one, while a new one recycles the previous bitmap, so a
     * replaced bitmap must not be drawn elsewhere afterwards. The fit uses the view's current size
     * and is redone by onSizeChanged when the size changes.
     */
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            if (this.bitmap != null) {
                this.bitmap.recycle();
                this.bitmap = null;
            }
            this.bitmap = bitmap;

            // determine appropriate scale size
            viewWidth = this.getWidth();
            viewHeight = this.getHeight();
            int bh = this.bitmap.getHeight();
            int bw = this.bitmap.getWidth();
            float scaleX, scaleY, fitScale;
            scaleX = viewWidth / (float) bw;
            scaleY = viewHeight / (float) bh;
            fitScale = Math.min(scaleX, scaleY);
            int dx = (viewWidth - (int) (fitScale * bw)) / 2;
            int dy = (viewHeight - (int) (fitScale * bh)) / 2;
            if (dx < 0)
                dx = 0;
            if (dy < 0)
                dy = 0;
            matrix.setScale(fitScale, fitScale);
            matrix.postTranslate(dx, dy);

            // save each value
            translateX = dx;
            translateY = dy;
            scale = fitScale;
            minScale = scale;
        }
        this.invalidate();
    }

}
