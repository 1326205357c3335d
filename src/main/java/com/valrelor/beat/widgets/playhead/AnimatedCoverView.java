/*
 * Draws a cover bitmap clipped to an oval inside a FrameLayout, with an ImageView overlaid on top,
 * and adds a stroke border around the oval only while that overlay is hidden. A BitmapShader
 * scaled by shaderMatrix fits the cover into the view. The oval is painted once into the offscreen
 * bitmapOff, and the dirty flag decides when onDraw repaints it: a new cover, a layout change or a
 * resize. Setting a playable stores it and loads its cover through CoverImageLoader only while
 * attached, and onAttachedToWindow loads whatever was stored before attaching. Failed loads and a
 * null playable fall back to the default image read from the layout attributes.
 */
package com.valrelor.beat.widgets.playhead;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valrelor.beat.R;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.utils.CoverImageLoader;
import com.valrelor.beat.utils.ScreenUtil;

public class AnimatedCoverView extends FrameLayout {

    /**
     * coverImage is the bitmap the shader samples. coverDefaultImage comes from the layout
     * attributes and is restored when no playable is set or a load fails.
     */
    private Bitmap coverImage, coverDefaultImage;

    private ImageView actionView;

    private int width, height;

    private float borderWidth;

    private int borderColor;

    private int actionImageId;

    private final Paint paint;

    /**
     * Offscreen ARGB_8888 bitmap that holds the rendered oval. onDraw copies it to the screen on
     * every frame and repaints it only when dirty is set.
     */
    private Bitmap bitmapOff;

    private BitmapShader shader;

    /**
     * Maps cover pixels into the view bounds. It is rebuilt by setCoverImage and again by onLayout
     * whenever the layout changes.
     */
    private Matrix shaderMatrix = new Matrix();

    private final RectF rect = new RectF();

    /**
     * Set when the cover, the layout or the offscreen size changes, and cleared as soon as onDraw
     * starts repainting bitmapOff.
     */
    private boolean dirty = true;

    private IBeatPlayable playable;

    /**
     * True from attach until detach. While it is false, a new playable is only stored, and its
     * cover is loaded on the next attach.
     */
    private boolean attached = false;

    private final Handler handler;

    public AnimatedCoverView(Context context) {
        this(context, null, 0);
    }

    public AnimatedCoverView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedCoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnimatedCoverView);
        borderWidth = a.getDimensionPixelSize(0, 0);
        borderColor = a.getColor(1, Color.WHITE);
        Drawable image = a.getDrawable(2);
        // Construction throws IllegalArgumentException unless attribute index 2 holds a
        // BitmapDrawable, so the default cover always comes from a bitmap drawable.
        if (!(image instanceof BitmapDrawable)) {
            throw new IllegalArgumentException("coverImage should be bitmap, but " + (image == null ? "null" : image.getClass().getName()) + " given");
        }
        handler = new Handler(Looper.getMainLooper());
        coverDefaultImage = ((BitmapDrawable) image).getBitmap();
        if (coverDefaultImage != null) {
            // width and height are still 0 at this point, so the matrix maps onto an empty rect.
            // onLayout rebuilds it once real bounds arrive with changed set.
            setCoverImage(coverDefaultImage);
        }
        actionImageId = a.getResourceId(3, -1);
        // The animation attribute is optional: without it there is nothing to load.
        final int animationId = a.getResourceId(4, -1);
        if (animationId != -1) {
            AnimationUtils.loadAnimation(context, animationId);
        }
        a.recycle();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        setWillNotDraw(false);
        paint.setStrokeWidth(borderWidth);

        actionView = new ImageView(context);
        actionView.setImageResource(actionImageId);
        addView(actionView);
    }

    private void setCoverImage(Bitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException("coverImage cannot be null");
        }

        coverImage = bitmap;

        shader = new BitmapShader(coverImage, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shaderMatrix.reset();
        // CENTER keeps the aspect ratio and centers the image. For example, a 200x100 cover in a
        // 100x100 view scales by 0.5 to 100x50, leaving a 25px band above and below that CLAMP
        // fills with the edge pixels.
        shaderMatrix.setRectToRect(new RectF(0f, 0f, coverImage.getWidth(), coverImage.getHeight()), new RectF(0f, 0f, width, height), Matrix.ScaleToFit.CENTER);
        shader.setLocalMatrix(shaderMatrix);

        dirty = true;

        requestLayout();
        invalidate();
    }

    @SuppressWarnings("unused")
    public void setCoverImage(IBeatPlayable playable) {
        if (playable == null) {
            if (coverDefaultImage != null) {
                setCoverImage(coverDefaultImage);
            }
            this.playable = null;
        } else {
            // A playable with the same audio URL as the current one is ignored, so repeated calls
            // do not reload the cover.
            if (this.playable == null || !playable.getAudioUrl().equals(this.playable.getAudioUrl())) {
                this.playable = playable;

                if (attached) {
                    loadCoverImage(playable);
                }
            }
        }
    }

    private void loadCoverImage(IBeatPlayable playable) {
        // Requests the image at the size in the layout params, not the measured size, and hands
        // the main-looper handler to the loader.
        CoverImageLoader.displayImage(playable, getLayoutParams().width, getLayoutParams().height, handler, new CoverImageLoader.CoverLoadingListener() {
            @Override
            public void onLoadingCompleted(Bitmap bitmap) {
                if (bitmap != null) {
                    setCoverImage(bitmap);
                }
            }

            @Override
            public void onLoadingFailed() {
                if (coverDefaultImage != null) {
                    setCoverImage(coverDefaultImage);
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (playable != null) {
            // Loads the cover for a playable that was set while detached. attached is set
            // afterwards, but this call does not depend on it.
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
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        width = r - l;
        height = b - t;

        actionView.layout(0, 0, width, height);

        // shader is non-null whenever coverImage is, because setCoverImage assigns both together.
        if (changed) {
            if (coverImage != null) {
                shaderMatrix.reset();
                shaderMatrix.setRectToRect(new RectF(0f, 0f, coverImage.getWidth(), coverImage.getHeight()), new RectF(0f, 0f, width, height), Matrix.ScaleToFit.CENTER);
                shader.setLocalMatrix(shaderMatrix);
                dirty = true;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int offsetX = 0;
        int offsetY = 0;
        // Allocated at the current size, and reallocated whenever the size changes.
        if (width <= 0 || height <= 0) {
            // Nothing is drawn before the first layout, and this check stops Bitmap.createBitmap
            // from being called with a zero dimension, which it rejects.
            return;
        }
        if (bitmapOff == null || bitmapOff.getWidth() != width || bitmapOff.getHeight() != height) {
            bitmapOff = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            dirty = true;
        }

        if (dirty) {
            dirty = false;

            final Canvas offCanvas = new Canvas(bitmapOff);

            // Both offsets stay 0, so rect is in view coordinates. The fill oval is inset by
            // ScreenUtil.toPx(2) on every side; for example, a 100px view with toPx(2) = 4 gives
            // an oval spanning 4 to 96.
            rect.set(offsetX + ScreenUtil.toPx(2), offsetY + ScreenUtil.toPx(2), width + offsetX - ScreenUtil.toPx(2), height + offsetY - ScreenUtil.toPx(2));
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(shader);
            offCanvas.drawOval(rect, paint);

            // The border ring is drawn only while the action view is not visible and a positive
            // border width was set.
            if (actionView.getVisibility() != View.VISIBLE && borderWidth > 0) {
                // A stroke is centered on its path, so insetting by half the stroke plus toPx(1)
                // keeps the ring inside the bitmap. For example, borderWidth 6 with toPx(1) = 2
                // puts the path at 5 and the stroke over 2 to 8.
                rect.set(offsetX + borderWidth / 2 + ScreenUtil.toPx(1), offsetY + borderWidth / 2 + ScreenUtil.toPx(1), width + offsetX - borderWidth / 2 - ScreenUtil.toPx(1), height + offsetY - borderWidth / 2 - ScreenUtil.toPx(1));
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(borderColor);
                offCanvas.drawOval(rect, paint);
            }
        }
        // Each frame only copies the cached bitmap; the ovals themselves are redrawn only after a
        // change set dirty.
        canvas.drawBitmap(bitmapOff, 0, 0, null);
    }

}
