/*
 * Shows a bitmap with a crop rectangle drawn over it, which the user can move or resize by touch,
 * with a handle bitmap drawn at each corner. The rectangle lives in headBounds[0]. Each
 * setImageBitmap variant rebuilds it from one of three sources: the output aspect ratio, detected
 * faces, or a centred square. The touch listener and growRect then change that same RectF in
 * place, and onDraw reads it. imageBitmap must be set before any touch arrives, because the bounds
 * checks read its size. Those checks compare touch coordinates directly with the bitmap's pixel
 * width and height.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.utils.ScreenUtil;

public class CropableImageView extends ImageView {

	/**
	 * Only index 0 is ever read, through getFaceRect, and it is the rectangle that touch, growRect
	 * and onDraw all share.
	 */
	private RectF headBounds[];
	private Paint strokePaint;
	
	
	private FaceDetector.Face[] faces;
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP, so the MOVE events in between keep the mode
	 * chosen by the first touch.
	 */
	private boolean isDrag = false;
	private boolean isResizing = false;
	public Bitmap imageBitmap;
	public Bitmap originalBitmap;
	public int outputX = 0;
	public int outputY = 0;
	/**
	 * Zero means a free aspect ratio. setImage sets it only when both output sizes are positive,
	 * so a later call with a zero size keeps the earlier ratio.
	 */
	private double outputRatio = 0; // Y/X
	/**
	 * init replaces this and lineTouchSize with their ScreenUtil.toPx values, so growRect and the
	 * touch hit tests use the converted numbers.
	 */
	private int minRectWidth = 25;
	private int lineTouchSize = 3;
	private Bitmap cropTopLeftBitmap;
	private Bitmap cropTopRightBitmap;
	private Bitmap cropPressedTopLeftBitmap;
	private Bitmap cropPressedTopRightBitmap;
	
	private int nDetected = 0;
	
	/**
	 * Holds -1 until the first ACTION_DOWN. MOVE takes its delta from these fields and then
	 * updates them, so each step moves only by the change since the previous event.
	 */
	private float lastX = -1;
	private float lastY = -1;
	
	/**
	 * Returns the live shared rectangle rather than a copy, so callers that change it move the
	 * on-screen crop box.
	 */
	public final RectF getFaceRect() {
		if (headBounds == null || headBounds.length <= 0) {
			return null;
		}
		return headBounds[0];
	}
	
	public CropableImageView(Context context) {
		super(context);
		init();
	}

	public CropableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CropableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setFaceScaleFactor(float factor) {
		invalidate();
	}
	
	
	/**
	 * Loads the normal and pressed handle bitmaps through the app-wide instance's resources and
	 * installs the touch listener that edits the crop rectangle.
	 */
	private void init() {
		minRectWidth = ScreenUtil.toPx(minRectWidth);
		lineTouchSize = ScreenUtil.toPx(lineTouchSize);

		Resources res = BeatApp.getInstance().getResources();
		cropTopLeftBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_crop01);
		cropTopRightBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_crop02);
		cropPressedTopLeftBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_crop01_p);
		cropPressedTopRightBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_crop02_p);
		
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				RectF face = getFaceRect();
				if (face == null) {
					return false;
				}

				// Two rectangles grown outward and shrunk inward by lineTouchSize turn the crop
				// edge into a band. A touch inside the inner one starts a drag; a touch in the
				// band only starts a resize.
				RectF outerRect = new RectF(face);

				growRect(outerRect, lineTouchSize, lineTouchSize);
				
				RectF innerRect = new RectF(face);
				growRect(innerRect, -lineTouchSize, -lineTouchSize);
				
				// tr is a square of side lineTouchSize centred on the finger, so a touch counts
				// when it lands near a rectangle and not only exactly on it.
				int size = lineTouchSize / 2;
				
				RectF tr = new RectF();
				tr.left = event.getX() - size;
				tr.right = event.getX() + size;
				tr.top = event.getY() - size;
				tr.bottom = event.getY() + size;
				
				switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:
					isDrag = (false);
					isResizing = false;
					if (innerRect.intersect(tr)) {
						isDrag = true;
						
					} else {
						if (outerRect.intersect(tr)) {
							isResizing = true;
						}
					}
					lastX = event.getX();
					lastY = event.getY();
					break;
					
				case MotionEvent.ACTION_MOVE:
				{
					// The delta is old minus new, so moving the finger 5px right gives deltaX =
					// -5, and the drag below subtracts it to shift the rectangle 5px right.
					float deltaX = lastX - event.getX();
					float deltaY = lastY - event.getY();
					if (deltaX == 0 && deltaY == 0) {
						break;
					}

					if (isDrag) {
						face = getFaceRect();
						RectF rect = face;
						
						// 좌우 이동
						rect.left = rect.left + -1 * deltaX;
						rect.right = rect.right + -1 * deltaX;
						
						// 상하 이동
						rect.top = rect.top + -1 * deltaY;
						rect.bottom = rect.bottom + -1 * deltaY;
						
						// Bound Check
						if (rect.left < 0) {
							rect.right = rect.right - rect.left;
							rect.left = 0;
						}

						if (rect.right > imageBitmap.getWidth() ) {
							rect.left = rect.left - (rect.right - imageBitmap.getWidth());
							rect.right = imageBitmap.getWidth();
						}					
						
						if (rect.top < 0) {
							rect.bottom = rect.bottom - rect.top;
							rect.top = 0;
						}
	
						if (rect.bottom > imageBitmap.getHeight() ) {
							rect.top =  rect.top - (rect.bottom - imageBitmap.getHeight());
							rect.bottom = imageBitmap.getHeight();
						}					
						
					} else if (isResizing) {
						// With a free ratio, each axis is flipped according to which side of the
						// centre the finger is on, so moving away from the centre grows the box.
						// On the right, moving right gives deltaX = -3, which is flipped to +3, so
						// the box grows.
						if (outputRatio == 0) {
							// 방향이 바뀌도록
							float centerX = innerRect.left + innerRect.width()/2;
							float centerY = innerRect.top + innerRect.height()/2;
							if (event.getX() > centerX) {
								deltaX *= -1;
							}
							
							if (event.getY() > centerY) {
								deltaY *= -1;
							}
						} else {
							
							// With a fixed ratio only horizontal motion counts: with ratio 1.5,
							// deltaX = 4 gives deltaY = 6, which keeps the Y/X proportion.
							deltaY = (float) (deltaX * outputRatio);
							float centerX = innerRect.left + innerRect.width()/2;
							if (event.getX() > centerX) {
								deltaX *= -1;
								deltaY *= -1;
							}							
						}
						growRect(getFaceRect(), deltaX, deltaY);
					}
					
					lastX = event.getX();
					lastY = event.getY();
				}
					break;
					
				case MotionEvent.ACTION_UP:
					isDrag = (false);
					isResizing = false;
					break;
					
				default:
					// Other actions are not consumed and cause no redraw.
					return false;
				}
				
				invalidate();
				return true;
			}
		});		
	}
	
	/**
	 * Moves each edge outward by the delta, or inward when the delta is negative. For example,
	 * left 100 and right 200 with delta 10 become 90 and 210. A result narrower or shorter than
	 * minRectWidth is undone in full. A result that crosses the bitmap bounds is also undone, and
	 * the restored box is then shifted back inside if it was already out.
	 */
	private void growRect(RectF rect, float deltaX, float deltaY) {
		rect.left = rect.left - deltaX;
		rect.right = rect.right + deltaX;
		rect.top = rect.top - deltaY;
		rect.bottom = rect.bottom + deltaY;					
		
		if ((rect.right - rect.left) < minRectWidth || (rect.bottom - rect.top) < minRectWidth) {
			rect.left = rect.left + deltaX;
			rect.right = rect.right - deltaX;
			rect.top = rect.top + deltaY;
			rect.bottom = rect.bottom - deltaY;
		} else if (rect.left < 0 || rect.right > imageBitmap.getWidth() || rect.top < 0 || rect.bottom > imageBitmap.getHeight()) {
			rect.left = rect.left + deltaX;
			rect.right = rect.right - deltaX;
			rect.top = rect.top + deltaY;
			rect.bottom = rect.bottom - deltaY;		
			
			// Bound Check
			if (rect.left < 0) {
				rect.right = rect.right - rect.left;
				rect.left = 0;
			}

			if (rect.right > imageBitmap.getWidth() ) {
				rect.left = rect.left - (rect.right - imageBitmap.getWidth());
				rect.right = imageBitmap.getWidth();
			}					
			
			if (rect.top < 0) {
				rect.bottom = rect.bottom - rect.top;
				rect.top = 0;
			}

			if (rect.bottom > imageBitmap.getHeight() ) {
				rect.top =  rect.top - (rect.bottom - imageBitmap.getHeight());
				rect.bottom = imageBitmap.getHeight();
			}					
		}		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		 super.onDraw(canvas);
		 
		 RectF rf = getFaceRect();
		 if (rf == null) {
			 return;
		 }

		 // The stroke paint is created lazily on the first draw that has a rectangle and is reused
		 // after that.
		 if (strokePaint == null) {
			 strokePaint = new Paint();
			 strokePaint.setColor(Color.argb(0xff, 0x1d, 0xc8, 0));
			 strokePaint.setStrokeWidth(ScreenUtil.toPx(1.33f));
			 strokePaint.setStyle(Paint.Style.STROKE);
		 }
		 
		 RectF face = getFaceRect();
		 canvas.drawRect(face, strokePaint);
		 
		 Paint paint = new Paint();;
		 
		 // Each handle is offset by half its own size so that its centre sits on a corner. The
		 // offsets come from the top-left bitmap and are used for all four corners.
		 int sizeWidth = cropTopLeftBitmap.getWidth()/2;
		 int heightWidth = cropTopLeftBitmap.getHeight()/2;
		 // While resizing, the pressed handle bitmaps are drawn so the user can see that a resize
		 // is in progress.
		 if (isResizing) {
			 canvas.drawBitmap(cropPressedTopLeftBitmap, face.left - sizeWidth,  face.top - heightWidth, paint);
			 canvas.drawBitmap(cropPressedTopRightBitmap, face.right - sizeWidth,  face.top - heightWidth, paint);
			 canvas.drawBitmap(cropPressedTopLeftBitmap, face.left - sizeWidth,  face.bottom - heightWidth, paint);
			 canvas.drawBitmap(cropPressedTopLeftBitmap, face.right - sizeWidth,  face.bottom - heightWidth, paint);
		 } else {
			 canvas.drawBitmap(cropTopLeftBitmap, face.left - sizeWidth,  face.top - heightWidth, paint);
			 canvas.drawBitmap(cropTopRightBitmap, face.right - sizeWidth,  face.top - heightWidth, paint);
			 canvas.drawBitmap(cropTopLeftBitmap, face.left - sizeWidth,  face.bottom - heightWidth, paint);
			 canvas.drawBitmap(cropTopLeftBitmap, face.right - sizeWidth,  face.bottom - heightWidth, paint);
		 }		 
	}	
		
	/**
	 * Stores the output size and derives outputRatio as Y/X before setting the bitmap, because the
	 * overridden setImageBitmap reads that ratio to size the initial box.
	 */
	public void setImage(Bitmap originalBitmap, Bitmap bitmap, int outputX, int outputY) {
		this.originalBitmap = originalBitmap;
		this.outputX = outputX;
		this.outputY = outputY;
		
		if (outputX > 0 && outputY > 0) {
			this.outputRatio = (double)this.outputY / this.outputX;
		}
				
		setImageBitmap(bitmap);
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {

		this.imageBitmap = bm;

		headBounds = new RectF[1];
		// With a fixed ratio, the box starts as wide as the bitmap minus a margin of minRectWidth
		// on each side, and becomes height-limited if that is too tall. For a 1000x800 bitmap, a
		// margin of 50 and a ratio of 1: w = 900 and h = 900, which is over 800, so h = 700, w =
		// 700, l = 150 and t = 50.
		if (outputRatio > 0) {
			int w = imageBitmap.getWidth() - minRectWidth * 2;
			int h = (int) (w * outputRatio);
			if (h > imageBitmap.getHeight()) {
				h = imageBitmap.getHeight() - minRectWidth * 2;
				w = (int) (h / outputRatio);
			}

			int l = (imageBitmap.getWidth() - w) / 2;
			int t = (imageBitmap.getHeight() - h) / 2;
			int r = l + w;
			int b = t + h;
			headBounds[0] = new RectF(l, t, r, b);
		} else {
			// With no ratio, the box is a centred square whose half-side is a quarter of the
			// smaller dimension. An 800x600 bitmap gives (250, 150, 550, 450).
			final int faceW = imageBitmap.getWidth() / 2;
			final int faceH = imageBitmap.getHeight() / 2;
			final int faceSize = Math.min(faceW / 2, faceH / 2);
			headBounds[0] = new RectF(faceW - faceSize, faceH - faceSize, faceW + faceSize, faceH + faceSize);
		}

		super.setImageBitmap(bm);
	}
	
	/**
	 * Builds one rectangle per detected face and ignores outputRatio. The loop stops at the
	 * smaller of faces.length and nDetected.
	 */
	public void setImageBitmap(Bitmap bm, int nDetected, FaceDetector.Face[] faces) {

		this.imageBitmap = bm;
		this.faces = faces;
		this.nDetected = nDetected;

		if (nDetected > 0) {
			headBounds = new RectF[nDetected];

			for (int i = 0; i < this.faces.length && i < nDetected; i++) {
				FaceDetector.Face face = this.faces[i];

				PointF eyeMidPoint = new PointF(0, 0);
				face.getMidPoint(eyeMidPoint);

				float eyeDistance = face.eyesDistance();
				RectF headBound = new RectF();

				// Each head box spans 1.2 eye distances on each side horizontally and 1.5
				// vertically around the eye midpoint. A midpoint of (200, 150) with distance 50
				// gives (140, 75, 260, 225).
				headBound.left = (float) (eyeMidPoint.x - eyeDistance * 1.2);
				headBound.top = (float) (eyeMidPoint.y - eyeDistance * 1.5);
				headBound.right = (float) (eyeMidPoint.x + eyeDistance * 1.2);
				headBound.bottom = (float) (eyeMidPoint.y + eyeDistance * 1.5);

				headBounds[i] = headBound;
			}
		} else {
			headBounds = new RectF[1];

			final int faceW = imageBitmap.getWidth() / 2;
			final int faceH = imageBitmap.getHeight() / 2;
			final int faceSize = Math.min(faceW / 2, faceH / 2);
			headBounds[0] = new RectF(faceW - faceSize, faceH - faceSize, faceW + faceSize, faceH + faceSize);
		}
		super.setImageBitmap(bm);
	}
}
