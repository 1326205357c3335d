/*
 * Draws a round cover image inside a progress ring and keeps the ring in step with a player
 * service. setCoverImage stores a playable, which CoverImageLoader loads once the view is
 * attached. The loaded bitmap, or the styled default, becomes a BitmapShader that onLayout fits
 * into the inner circle. onDraw composes a background disc, a progress pie slice for position over
 * maxValue, and the cover oval on an offscreen bitmap. ProgressRunnable is created by the
 * connection listener and refreshes position every second on the main-thread handler. It stops
 * when pauseAction or stopAction removes it, or when a service error stops it.
 */
package com.valrelor.beat.widgets.playhead;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.valrelor.beat.R;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.utils.CoverImageLoader;
import com.valrelor.beat.utils.ScreenUtil;

/**
 * Round cover image inside a progress ring. The default cover and the ring width come from styled
 * attributes.
 */
public class ProgressCoverView extends FrameLayout {

    /**
     * These are degrees for Canvas.drawArc, where zero points right and angles grow clockwise. 270
     * therefore starts the arc at the top, and 360 is the sweep for a finished track.
     */
    private static final int START_ANGLE = 270;
    private static final int FULL_PROGRESS = 360;


    private Bitmap coverImage;
    private BitmapShader shader;
    private int viewWidth;
    private int viewHeight;
    private Matrix shaderMatrix = new Matrix();
    private float borderWidth;
    /**
     * This main-looper handler is shared with ProgressRunnable and the connection listener, and it
     * is also passed to CoverImageLoader.
     */
    final Handler handler;
    /**
     * position and maxValue use the units of service.getPosition and getDuration; only their ratio
     * matters for drawing.
     */
    private long position;
    private long maxValue;
    /**
     * Set when a cover is applied or a poll succeeds, and cleared by stopAction; it gates the
     * progress arc.
     */
    private boolean drawProgress;

    private IBeatPlayable playable;
    private Bitmap coverDefaultImage;
    /**
     * Set by stopAction so that the next onDraw starts on a freshly allocated, blank offscreen
     * bitmap.
     */
    private boolean clearCanvas;
    private final RectF rectF = new RectF();
    private RectF srcRect;
    private RectF destRect;
    private final Paint progressPaint;
    private Paint coverPaint;
    private final int progressBGColor;
    private final int progressColor;

    public ProgressCoverView(Context context) {
        this(context, null, 0);
    }

    public ProgressCoverView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressCoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressCoverView);
        borderWidth = a.getDimensionPixelSize(R.styleable.ProgressCoverView_pcv_borderWidth, 0);
        Drawable defaultImageDrawble = a.getDrawable(R.styleable.ProgressCoverView_pcv_defaultImage);
        // pcv_defaultImage must be a BitmapDrawable because its bitmap feeds the shader.
        if(!(defaultImageDrawble instanceof BitmapDrawable)) {
            throw new IllegalArgumentException("coverImage should be bitmap, but " + defaultImageDrawble.getClass().getName() + " given");
        }
        handler = new Handler(Looper.getMainLooper());
        coverDefaultImage = ((BitmapDrawable) defaultImageDrawble).getBitmap();
        if(coverDefaultImage != null) {
            // viewWidth and viewHeight are still 0 at this point, so the matrix built in
            // setCoverImage is refitted in onLayout.
            setCoverImage(coverDefaultImage);
        }
        a.recycle();

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);


        progressBGColor = getResources().getColor(R.color.beat_playhead_gray);
        progressColor = getResources().getColor(R.color.beat_orange);

        // FrameLayout skips onDraw by default; this turns it on.
        setWillNotDraw(false);
        // The paint keeps the default FILL style, so the visible ring is the band of width
        // borderWidth left uncovered when the inset cover oval is drawn over the filled shapes.
        progressPaint.setStrokeWidth(borderWidth);
    }


    /**
     * Cover loads wait for attachment, because loadCoverImage reads the layout params for its
     * target size.
     */
    private boolean attached = false;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(playable != null) {
            loadCoverImage(playable);
        }
        attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        viewWidth = right - left;
        viewHeight = bottom - top;
        // Both rects are rebuilt on every layout from the current cover bitmap and layout size.
        if(coverImage != null) {
            // For example, a 200x200 cover with borderWidth 6 maps source 6..194 onto destination
            // 6..(size-6), and CENTER keeps the aspect ratio.
            srcRect = new RectF(borderWidth, borderWidth, coverImage.getWidth() - borderWidth, coverImage.getHeight() - borderWidth);
            destRect = new RectF(borderWidth, borderWidth, viewWidth - borderWidth, viewHeight - borderWidth);
        }
        // The shader matrix is refitted on every layout, so new covers and sizes are applied.
        if(coverImage != null) {
            // This replaces the provisional one-pixel-inset matrix from setCoverImage with one
            // based on the real size.
            shaderMatrix.reset();
            shaderMatrix.setRectToRect(srcRect, destRect, Matrix.ScaleToFit.CENTER);
            shader.setLocalMatrix(shaderMatrix);
        }
    }

    private Canvas offscreenCanvas;
    private Bitmap bitmapOffset;

    @Override
    protected void onDraw(Canvas canvas) {
        // Progress ring and cover are composed on an offscreen bitmap first
        if(bitmapOffset == null || clearCanvas) {
            // A new bitmap is transparent, so an arc drawn earlier disappears. Reusing the bitmap
            // keeps whatever was drawn before.
            bitmapOffset = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            offscreenCanvas = new Canvas(bitmapOffset);
        }

        rectF.set(0, 0, viewWidth, viewHeight);
        progressPaint.setColor(progressBGColor);
        offscreenCanvas.drawOval(rectF, progressPaint);


        if(drawProgress) {
            progressPaint.setColor(progressColor);
            // The sweep is position/maxValue scaled to 360 degrees. For example, 30000 of 120000
            // gives 0.25 * 360 = 90 degrees clockwise from the top. useCenter draws a filled pie
            // slice.
            offscreenCanvas.drawArc(rectF, START_ANGLE, ((float) ((double) position / maxValue)) * FULL_PROGRESS, true, progressPaint);
        }

        // The cover oval is inset by borderWidth and covers everything except the outer band.
        rectF.set(borderWidth, borderWidth, viewWidth - borderWidth, viewHeight - borderWidth);
        coverPaint.setShader(shader);
        offscreenCanvas.drawOval(rectF, coverPaint);

        canvas.drawBitmap(bitmapOffset, 0, 0, null);
    }

    /**
     * Installs a bitmap as the cover with a clamped shader and a provisional matrix. requestLayout
     * lets onLayout refit the matrix at the current size, and invalidate redraws.
     */
    private void setCoverImage(Bitmap bitmap) {
        if(bitmap == null) {
            throw new IllegalArgumentException("coverImage cannot be null");
        }
        this.coverImage = bitmap;
        this.shader = new BitmapShader(coverImage, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        shaderMatrix.reset();
        shaderMatrix.setRectToRect(new RectF(1, 1, coverImage.getWidth() - 1, coverImage.getHeight() - 1), new RectF(1, 1, viewWidth - 1, viewHeight - 1), Matrix.ScaleToFit.CENTER);
        shader.setLocalMatrix(shaderMatrix);
        drawProgress = true;

        requestLayout();
        invalidate();
    }

    /**
     * A null playable restores the default cover and forgets the playable. The same audio URL
     * returns early only while a non-default cover is showing, so a failed or unfinished load is
     * retried. Otherwise the playable is stored and loaded now if attached, or later on attach.
     */
    public void setCoverImage(IBeatPlayable iBeatPlayable) {
            if (iBeatPlayable == null) {
                if (coverDefaultImage != null) {
                    setCoverImage(coverDefaultImage);
                }
                playable = null;
                return;
            } else if(this.playable != null
                    && iBeatPlayable.getAudioUrl().equals(playable.getAudioUrl())
                    && coverImage != coverDefaultImage) {
                return;
            }
            playable = iBeatPlayable;
        if(attached) {
            loadCoverImage(playable);
        }
    }

    private void loadCoverImage(final IBeatPlayable playable) {
        final ProgressCoverView coverView = this;
        // The target size is the layout params size minus ScreenUtil.toPx(10) on each axis.
        int coverViewWidth = this.getLayoutParams().width - ScreenUtil.toPx(10);
        int coverViewHeight = this.getLayoutParams().height - ScreenUtil.toPx(10);

        CoverImageLoader.displayImage(playable, coverViewWidth, coverViewHeight, handler, new CoverImageLoader.CoverLoadingListener() {
            @Override
            public final void onLoadingCompleted(Bitmap bitmap) {
                // A null bitmap is ignored, and the current cover stays.
                if (bitmap != null) {
                    coverView.setCoverImage(bitmap);
                }
            }

            @Override
            public final void onLoadingFailed() {
                // A failed load falls back to the styled default cover.
                if (coverDefaultImage != null) {
                    coverView.setCoverImage(coverDefaultImage);
                }
            }
        });
    }



    /**
     * Set by the connection listener; pauseAction and stopAction remove it from the handler.
     */
    ProgressRunnable runnable;

    /**
     * Stops polling but keeps position, the arc and the bitmap, so the ring freezes where it is.
     */
    public final void pauseAction() {
        if(runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Resets to zero progress: the arc is hidden, a blank bitmap is used on the next draw, and
     * polling ends.
     */
    public final void stopAction() {
        position = 0;
        clearCanvas = true;
        drawProgress = false;
        invalidate();
        if(runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    final class ProgressRunnable implements Runnable {
        private IBeatPlayerService service;

        public ProgressRunnable(IBeatPlayerService service) {
            this.service = service;
            try {
                final long duration = service.getDuration();
                // A non-positive duration falls back to 100. A RemoteException leaves maxValue
                // unchanged.
                maxValue = duration > 0 ? duration : 100;
            } catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void run() {
            try {
                long duration = service.getDuration();
                // maxValue is refreshed on every tick, so a duration that becomes known later is
                // picked up.
                maxValue = duration > 0 ? duration : 100;
                // Without a known duration, stop unless the track id starts with "60"
                if (duration <= 0L && playable != null) {
                    IBeatPlayable playable = ProgressCoverView.this.playable;
                    if (!playable.getTrackId().startsWith("60")) {
                        stopAction();
                        return;
                    }
                }
                long currentPosition = service.getPosition();
                drawProgress = true;
                position = currentPosition;
                invalidate();
            } catch (RemoteException | NullPointerException e) {
                handler.removeCallbacks(this);
                stopAction();
                e.printStackTrace();
                return;
            }
            // Each successful tick reschedules itself 1000 ms later on the main handler.
            handler.postDelayed(this, 1000);
        }
    }
}
