/*
 * A view that draws one bitmap through a Matrix and lets the user drag it with one finger, pinch
 * it between minScale and maxScale, and double-tap to animate toward maxScale or back to minScale.
 * setImageBitmap and onSizeChanged place the bitmap either fitted to the view or at its own pixel
 * size, and set minScale from that placement. When fingers lift, checkImageConstraints scales the
 * image back up to minScale if needed and schedules mUpdateImagePositionTask to slide it within
 * bounds. Both animation Runnables repost themselves on mHandler until they reach their targets,
 * and isAnimating makes drag and pinch input ignored meanwhile. curX, curY and currentScale are
 * re-read from the matrix values after each change.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class PinchImageView extends View {

	/**
	 * Stays null until setImageBitmap receives a non-null bitmap; onDraw, onSizeChanged and
	 * checkImageConstraints do nothing without it.
	 */
	private Bitmap imgBitmap;
	private Paint background;

    Matrix matrix; // the matrix to transform images

    private Matrix savedMatrix = new Matrix(); // saved matrix for drag and pinch

	private PointF start = new PointF(); // one point touch start

	private int mode = 0; // 0 = null mode; 1 = one point; 2 = two points

	private int containerWidth, containerHeight;

	boolean isAnimating = false; // boolean variable that indicate if the image is animating

	/**
	 * Finger spacing recorded at ACTION_POINTER_DOWN; every pinch move divides the new spacing by
	 * this value.
	 */
	private float oldDist = 1f; // original distance

    /**
     * Midpoint of the two fingers at pinch start, used as the pivot for every pinch scale.
     */
    private PointF mid = new PointF();

	private GestureDetector gestureDetector; // to handle double click situation

	float scaleChange;

	float targetScale; // scale applied while animate if double click

	float currentScale; // initialized for the initial scale
	
	/**
	 * Set by the layout code to the fit-to-screen scale, or to 1 in original-scale mode.
	 */
	float minScale; //minimum size for an image = Screen width or Screen height
	
	float maxScale = 8f;
	
	float targetX, targetY; // target x, y position for the position animation

	float curX, curY; // current x, y position of the image.
	/**
	 * Hold the double-tapped point, which mUpdateImageScale uses as the pivot for each postScale.
	 */
	float targetScaleX, targetScaleY;

	/**
	 * Runs both animation Runnables on the thread that created the view, so they can touch the
	 * matrix and call invalidate directly.
	 */
	private Handler mHandler = new Handler();
	
    private int defaultScale;
	
	/**
	 * 
	 * 0: fitToScreen
	 * otherwise: originalScale
	 * 
	 * @param defaultScale
	 */
	public void setDefaultScale(int defaultScale) {
		this.defaultScale = defaultScale;
	}
	
	 // constructors
    public PinchImageView(Context context) {
        // This constructor never assigns defaultScale, so it stays 0 and images are fitted to the
        // view.
        super(context);
        imgBitmap = null;
        matrix = new Matrix();

        setFocusable(true);
        setFocusableInTouchMode(true);

        final float scale = context.getResources().getDisplayMetrics().density;

        initPaints();

        gestureDetector = new GestureDetector(new MyGestureDetector());
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imgBitmap = null;
        matrix = new Matrix();

        final float scale = context.getResources().getDisplayMetrics().density;

        initPaints();

        gestureDetector = new GestureDetector(new MyGestureDetector());
        
        // Views created from XML start in original-scale mode.
        defaultScale = 1;
    }

    private void initPaints() {
        background = new Paint();
    }
    
    
    /**
     * Lays out the current image again for the new view size.
     */
    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The new size replaces the container size used by all later layout and bounds checks.
		containerWidth = w;
		containerHeight = h;

		if (imgBitmap != null) {
			 int x = 0, y = 0;
            int bitmapHeight = imgBitmap.getHeight();
            int bitmapWidth = imgBitmap.getWidth();
			if (defaultScale == 0) { // fit to screen
				currentScale = 1.0f;
				if (bitmapWidth > containerWidth) {
					// Example: a 2000x1000 bitmap in a 1000x1500 view gives scale 0.5, a scaled
					// height of 500 and y = (1500 - 500) / 2 = 500.
					currentScale = (float) containerWidth / (float) bitmapWidth;
	                bitmapHeight = (int) (bitmapHeight * currentScale);
	                y = (containerHeight - bitmapHeight) / 2;
	                matrix.setScale(currentScale, currentScale);
	                matrix.postTranslate(0, y);
	            } else {
	                // Example: a 500x1000 bitmap in a 1000x1500 view gives scale 1.5, a scaled
	                // width of 750 and x = (1000 - 750) / 2 = 125.
	                currentScale = (float) containerHeight / (float) bitmapHeight;
	                bitmapWidth = (int) (bitmapWidth * currentScale);
	                x = (containerWidth - bitmapWidth) / 2;
	                matrix.setScale(currentScale, currentScale);
	                matrix.postTranslate(x, 0);
				}
				curX = x;
				curY = y;
				minScale = currentScale;
			}else { // original scale
				// Original scale keeps the bitmap at 1:1 and offsets it on only one axis.
				matrix.reset();
				if (bitmapWidth > containerWidth) {
					y = (containerHeight - bitmapHeight) / 2;
					matrix.postTranslate(0, y);
				} else {
					x = (containerWidth - bitmapWidth) / 2;
					matrix.postTranslate(x, 0);
				}
				curX = x;
				curY = y;
				currentScale = 1.0f;
				minScale = 1.0f;
			}
			invalidate();
		}
	}

    @Override
    protected void onDraw(Canvas canvas) {
        if (imgBitmap != null && canvas != null) {
            canvas.drawBitmap(imgBitmap, matrix, background);
        }
    }

    /**
     * Animation Handler to translate the image smoothly and automatically
     */
    private Runnable mUpdateImagePositionTask = new Runnable() {
        public void run() {
            // Once both axes are within 5 pixels of the target, the task stops rescheduling itself
            // and jumps the rest of the way, so the image ends exactly on the target.
            if (Math.abs(targetX - curX) < 5 && Math.abs(targetY - curY) < 5) {
                isAnimating = false;
                mHandler.removeCallbacks(mUpdateImagePositionTask);
                float[] values = new float[9];
                matrix.getValues(values);
                currentScale = values[Matrix.MSCALE_X];
                curX = values[Matrix.MTRANS_X];
                curY = values[Matrix.MTRANS_Y];
                float dx, dy;
                dx = targetX - curX;
                dy = targetY - curY;
                matrix.postTranslate(dx, dy);
            } else {
                isAnimating = true;
                float[] values = new float[9];
                matrix.getValues(values);
                currentScale = values[Matrix.MSCALE_X];
                curX = values[Matrix.MTRANS_X];
                curY = values[Matrix.MTRANS_Y];
                // Each 25 ms step covers 30% of the remaining distance. Example: a target of 0
                // from curX 100 moves to 70, then 49, then about 34.
                float diffX = (targetX - curX) * .3f;
                float diffY = (targetY - curY) * .3f;
                matrix.postTranslate(diffX, diffY);
                mHandler.postDelayed(this, 25);
            }
            invalidate();
        }
    };


    final class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false keeps this listener from claiming plain touches, so drags and
            // pinches reach the code in onTouchEvent.
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Returning true here consumes the second tap, so onTouchEvent does not treat it as
            // the start of a drag.
            if (!isAnimating) {
                scaleChange = 1;
                isAnimating = true;

                // Zoom around the tapped point.
                targetScaleX = e.getX();
                targetScaleY = e.getY();
                // If the scale is anywhere but within 0.1 of maxScale the tap zooms in, otherwise
                // it zooms back out to minScale.
                if (Math.abs(currentScale - maxScale) > 1e-1) {
                    targetScale = maxScale;
                } else {
                    targetScale = minScale;
                }

                // Removing pending callbacks first means only one scaling loop can run at a time.
                mHandler.removeCallbacks(mUpdateImageScale);
                mHandler.post(mUpdateImageScale);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * Animation Handler to scale the image smoothly and automatically
     */
    private Runnable mUpdateImageScale = new Runnable() {
        public void run() {
            float tempRatio = targetScale / currentScale;
            // Animation continues while the scale is more than 5% away from the target.
            if (Math.abs(1 - tempRatio) > .05) {
                isAnimating = true;
                if (targetScale > currentScale) {
                    // Zoom-in steps cover 20% of the remaining ratio. Example: scale 1 toward 8
                    // gives a ratio of 8 and a change of 2.4; the next ratio is about 3.33, giving
                    // a change of about 1.47.
                    scaleChange = 1 + .2f * (tempRatio - 1);
                    currentScale *= scaleChange;

                    // An overshoot is undone and scaleChange is set to 1, which sends control to
                    // the snapping branch below.
                    if (currentScale > targetScale) {
                        currentScale = currentScale / scaleChange;
                        scaleChange = 1.0f;
                    }
                } else {
                    // Zoom-out steps cover half of the remaining ratio. Example: scale 8 toward 1
                    // gives a ratio of 0.125 and a change of 0.5625, so the scale becomes 4.5.
                    scaleChange = 1 - .5f * (1 - tempRatio);
                    currentScale *= scaleChange;

                    if (currentScale < targetScale) {
                        currentScale = currentScale / scaleChange;
                        scaleChange = 1.0f;
                    }
                }
                if (scaleChange != 1) {
                    matrix.postScale(scaleChange, scaleChange, targetScaleX,
                            targetScaleY);

                    mHandler.postDelayed(this, 15);
                    invalidate();
                } else {
                    isAnimating = false;
                    scaleChange = 1;
                    // Applies whatever ratio is left, so both the matrix scale and currentScale
                    // end exactly on targetScale.
                    matrix.postScale(targetScale / currentScale, targetScale
                            / currentScale, targetScaleX, targetScaleY);
                    currentScale = targetScale;
                    mHandler.removeCallbacks(mUpdateImageScale);
                    invalidate();
                    // Zooming around the tapped point can leave the image off-center or past an
                    // edge, so the bounds check then slides it back.
                    checkImageConstraints();
                }
            } else {
                isAnimating = false;
                // Same snap and bounds check as above, used when the start ratio is already within
                // 5%.
                scaleChange = 1;
                matrix.postScale(targetScale / currentScale, targetScale
                        / currentScale, targetScaleX, targetScaleY);
                currentScale = targetScale;
                mHandler.removeCallbacks(mUpdateImageScale);
                invalidate();
                checkImageConstraints();
            }
        }
    };

    /**
     * Method to ensure the boundary of the image after the image being
     * translated or resized
     */
    private void checkImageConstraints() {

        if (imgBitmap == null)
            return;

        float[] values = new float[9];
        matrix.getValues(values);
        currentScale = values[Matrix.MSCALE_X];
        // The scale is corrected immediately, without animation, about the view center.
        if(currentScale<minScale){
            float correctScale = minScale / currentScale;
            // Setting the scale around the screen center
            float px = containerWidth / 2;
            float py = containerHeight / 2;
            matrix.postScale(correctScale, correctScale, px, py);
            invalidate();
        }

        boolean translateXfirst = false;
        boolean translateYfirst = false;

        matrix.getValues(values);

        currentScale = values[Matrix.MSCALE_X];
        curX = values[Matrix.MTRANS_X];
        curY = values[Matrix.MTRANS_Y];

        // A negative boundary means the scaled image is larger than the view on that axis, and its
        // offset must then lie between the boundary and 0. Example: a 1000-pixel view and a
        // 1600-pixel image give -600, so curX 50 targets 0 and curX -700 targets -600.
        int boundryX = containerWidth
                - (int) ((float) imgBitmap.getWidth() * currentScale);
        int boundryY = containerHeight
                - (int) ((float) imgBitmap.getHeight() * currentScale);

        if (boundryX < 0){
            if(curX>0.0f){
                targetX = 0;
                translateXfirst = true;
            }else if(curX<boundryX){
                targetX = boundryX;
                translateXfirst = true;
            }
        }else {
            // An image smaller than the view on this axis is centered instead.
            targetX = boundryX / 2;
            translateXfirst = true;
        }
        
        if(boundryY < 0){
            if(curY>0.0f){
                targetY = 0;
                translateYfirst = true;
            }else if(curY<boundryY){
                targetY = boundryY;
                translateYfirst = true;
            }
        }else{
            targetY = boundryY / 2;
            translateYfirst = true;
        }
        // An axis that is already in bounds keeps its current position as its target, so the task
        // moves only the other axis.
        if (translateXfirst || translateYfirst) {
            if (!translateYfirst)
                targetY = curY;
            if (!translateXfirst)
                targetX = curX;
            isAnimating = true;
            mHandler.removeCallbacks(mUpdateImagePositionTask);
            // The slide starts after 100 ms and replaces any slide already pending.
            mHandler.postDelayed(mUpdateImagePositionTask, 100);
        }
    }

    // -------- Touch Event Methods -------------------------//
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	
        // The gesture detector sees every event first, so a double tap can work even while an
        // animation is running.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        // While an animation runs, touches are swallowed so they cannot fight the Handler over the
        // matrix.
        if (isAnimating)
            return true;
        float[] values = new float[9];
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

        case MotionEvent.ACTION_DOWN:
            if (isAnimating)
                break;

            // set the current matrix to a variable that restore the original matrix
            // to prevent movement inaccuracy
            savedMatrix.set(matrix);
            // Each move applies the total offset from this start point to savedMatrix, rather than
            // adding small steps.
            start.set(event.getX(), event.getY());
            mode = 1;
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            oldDist = spacing(event);
            // Pinch mode starts only when the fingers are more than 10 pixels apart; otherwise the
            // mode stays as it was.
            if (oldDist > 10f) {
                savedMatrix.set(matrix);
                mid.set((event.getX(0) + event.getX(1)) / 2,
                        (event.getY(0) + event.getY(1)) / 2);
                //  Defines the pinch mode
                mode = 2;
            }
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            // Lifting any finger ends the gesture, so after a pinch the remaining finger does not
            // drag until a new ACTION_DOWN.
            mode = 0;
            matrix.getValues(values);
            
            curX = values[Matrix.MTRANS_X];
            curY = values[Matrix.MTRANS_Y];
            currentScale = values[Matrix.MSCALE_X];
            if (!isAnimating) {
                checkImageConstraints();
            }
            break;

        case MotionEvent.ACTION_MOVE:
            //  Drag mode
            if (mode == 1) {
                if (isAnimating)
                    break;
                // Restoring the snapshot before each move makes matrix equal savedMatrix plus the
                // total drag.
                matrix.set(savedMatrix);
                float dx = event.getX() - start.x;
                float dy = event.getY() - start.y;
                matrix.postTranslate(dx, dy);
            } else if (mode == 2) {
                if (isAnimating)
                    break;
                float newDist = spacing(event);
            //  Prevent sensitive scaling
                if (!(newDist > 10f))
                    break;
                matrix.set(savedMatrix);
                // currentScale is read from the restored snapshot, so the clamps below keep the
                // total scale between minScale and maxScale. Example: a snapshot scale of 2 with
                // spacing going from 100 to 300 applies 3, giving 6; with spacing 500 the product
                // 10 is clamped and 4 is applied, giving exactly 8.
                float scale = newDist / oldDist;
                matrix.getValues(values);
                currentScale = values[Matrix.MSCALE_X];
                if (currentScale * scale <= minScale) {
                    matrix.postScale(minScale / currentScale, minScale
                            / currentScale, mid.x, mid.y);
                } else if (currentScale * scale >= maxScale) {
                    matrix.postScale(maxScale / currentScale, maxScale
                            / currentScale, mid.x, mid.y);
                } else
                    matrix.postScale(scale, scale, mid.x, mid.y);
            } else {
                break;
            }
            matrix.getValues(values);
            curX = values[Matrix.MTRANS_X];
            curY = values[Matrix.MTRANS_Y];
            currentScale = values[Matrix.MSCALE_X];
            break;
        }
        invalidate();
        return true; 
    }

    //  Methods to calculate distance between two fingers
    private static float spacing(MotionEvent event) {
        // Uses pointers 0 and 1 only, so it needs at least two pointers in the event.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Set image that will be shown
     * 
     * checking Over sized image to fit on the screen
     * 
     */
    public void setImageBitmap(Bitmap b) {
		if (b != null) {
			imgBitmap = b;
			// The container size is read from the view here; onSizeChanged places the image again
			// when the size changes.
			containerWidth = getWidth();
			containerHeight = getHeight();
			currentScale = 1.0f;
			int bitmapHeight = imgBitmap.getHeight();
			int bitmapWidth = imgBitmap.getWidth();
            int x = 0;
            int y = 0;
			// Resetting first keeps the placement from building on any zoom or pan the previous
			// image had.
			matrix.reset();
			if (defaultScale == 0){

			 	if ( bitmapWidth > containerWidth){
                    currentScale =  (float)containerWidth / (float)bitmapWidth;
                    bitmapHeight = (int)(bitmapHeight * currentScale);
                    x = 0;
                    y = (containerHeight - bitmapHeight)/2;
                    matrix.setScale(currentScale, currentScale);
                    matrix.postTranslate(0, y);
                }else{
                    currentScale =  (float)containerHeight / (float)bitmapHeight;
                    bitmapWidth = (int)(bitmapWidth * currentScale);
                    x = (containerWidth - bitmapWidth) / 2;
                    matrix.setScale(currentScale, currentScale);
                    matrix.postTranslate(x, 0);

                }
                curX = x;
                curY = y;
                minScale = currentScale;
            	
			}else{ // original scale
                // In original-scale mode, an image taller than the view is pinned to the top
                // offset instead of centered.
                if ( bitmapWidth > containerWidth){
                   y =  (containerHeight - bitmapHeight) / 2;
                   if (bitmapHeight > containerHeight){//세로이미지가 스크린 높이값보다 큰경우
                       y =  0;  
                   }
                    matrix.postTranslate(0, y);
                }else{
                	x = (containerWidth - bitmapWidth) / 2;
                	y = (containerHeight - bitmapHeight) / 2;
                	if (bitmapHeight > containerHeight) {//세로이미지가 스크린 높이값보다 큰경우
                		y =  0;
					}
                    matrix.postTranslate(x, 0);
                }
                curX = x;
                curY = y;
                currentScale = 1.0f;
                minScale = 1.0f;
            }
			invalidate();
		}
		// This check also runs when b is null, and then applies to whatever image is already
		// shown.
		if (!isAnimating)
			checkImageConstraints();
	}

}
