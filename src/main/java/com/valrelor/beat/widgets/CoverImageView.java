/*
 * Shows one cover bitmap, loaded by URL through Universal Image Loader and fitted into the view's
 * measured box, with optional rounded corners. setCoverByUrl stores the URL and loads at once, or
 * waits for the next onMeasure if the view has no width yet, so the request can use the view's
 * size. loadCoverImage cancels the previous task and wraps this view in a NonViewAware whose
 * callbacks pass the result to setImageBitmap with a fade-in. It also forwards loading events to
 * an optional listener. onDraw builds source and target rectangles from the current bitmap,
 * borrowing Rect, RectF and Path objects from static pools shared by every instance.
 */
package com.valrelor.beat.widgets;

import com.valrelor.beat.utils.AnimUtil;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.valrelor.beat.R;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.utils.Pools;
import com.valrelor.beat.utils.ScreenUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class CoverImageView extends View {

    /**
     * Chooses which "resize=" extra loadCoverImage passes to the downloader; holds one of
     * ImageResizeOption's constants, and the default NONE passes none.
     */
    private int imageResizeOption = ImageResizeOption.NONE;

    /**
     * Last URL accepted by setCoverByUrl; a second call with the same URL is ignored.
     */
    private String currentUrl;
    private Bitmap bitmap;
    /**
     * True makes onDraw center-crop and scale the bitmap to fill the view; false draws it unscaled
     * and centered.
     */
    private boolean scaleToFit;
    /**
     * True makes loadCoverImage request the URL that ImageHelper builds for the measured width and
     * height instead of the raw URL.
     */
    private boolean loadImageToFit;

    private boolean roundCorner;
    /**
     * Flag that onDraw reads; the constructor and setRoundCorner keep it equal to roundCorner.
     */
    private boolean roundCornerApply;
    private int roundSize;
    /**
     * Uses the CLEAR transfer mode, so anything drawn with it erases pixels to transparent.
     */
    private final Paint roundPaint;
    private final Paint defaultPaint;

    /**
     * Set when a URL arrives before the view is measured; onMeasure consumes it once.
     */
    private boolean loadWhenMeasured;
    private boolean heightAsWidth;

    /**
     * Static pools shared by all instances; onDraw creates a new object when a pool returns null
     * and releases everything it took before returning.
     */
    private static Pools.SimplePool<Rect> rectPool = new Pools.SimplePool<>(10);
    private static Pools.SimplePool<RectF> rectFPool = new Pools.SimplePool<>(10);
    private static Pools.SimplePool<Path> pathPool = new Pools.SimplePool<>(10);
    /**
     * Target of the current display task, kept so the next load can cancel it.
     */
    private ImageAware awareView;

    public CoverImageView(Context context) {
        this(context, null);
    }

    public CoverImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CoverImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            // The defaults match the branch without attrs.
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CoverImageView);
            this.roundCorner = typedArray.getBoolean(R.styleable.CoverImageView_civ_roundCorner, false);
            this.roundSize = typedArray.getDimensionPixelSize(R.styleable.CoverImageView_civ_roundSize, ScreenUtil.toPx(5.0f));
            this.scaleToFit = typedArray.getBoolean(R.styleable.CoverImageView_civ_scaleToFit, true);
            this.loadImageToFit = typedArray.getBoolean(R.styleable.CoverImageView_civ_loadImageToFit, true);
            typedArray.recycle();
        } else {
            this.roundCorner = false;
            this.roundSize = ScreenUtil.toPx(5.0f);
            this.scaleToFit = true;
            this.loadImageToFit = true;
        }
        this.roundCornerApply = this.roundCorner;

        defaultPaint = new Paint();
        defaultPaint.setAntiAlias(false);
        defaultPaint.setDither(false);
        defaultPaint.setFilterBitmap(false);

        roundPaint = new Paint();
        roundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        roundPaint.setAntiAlias(false);
        roundPaint.setDither(false);
        roundPaint.setFilterBitmap(false);

        // Gives the view its own offscreen layer, so the CLEAR paint used for rounded corners
        // erases pixels only in that layer.
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public void setHeightAsWidth(boolean heightAsWidth) {
        this.heightAsWidth = heightAsWidth;
    }

    public void setImageResizeOption(int imageResizeOption) {
        this.imageResizeOption = imageResizeOption;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = MeasureSpec.getSize(widthMeasureSpec);

        if (heightAsWidth) {
            setMeasuredDimension(w, w);
        }

        if (loadWhenMeasured) {
            loadWhenMeasured = false;
            loadCoverImage();
        }
    }

    /**
     * Returns true only for a non-null URL that differs from currentUrl; null or a repeated URL
     * changes nothing and returns false. A measured width of zero means the view is not measured
     * yet, so the load waits for onMeasure.
     */
    public final boolean setCoverByUrl(final String url) {
        if (url != null && !url.equals(currentUrl)) {
            currentUrl = url;

            if (getMeasuredWidth() == 0) {
                loadWhenMeasured = true;
            } else {
                loadCoverImage();
            }

            return true;
        }
        return false;
    }

    /**
     * Builds the request from the measured size: with VIEW_WIDTH_HEIGHT at 300x200 the extra is
     * "resize=300x200", and with VIEW_WIDTH it is "resize=300x300".
     */
    private void loadCoverImage() {
        final int w = getMeasuredWidth();
        final int h = getMeasuredHeight();

        final DisplayImageOptions.Builder builder = ImageHelper.getDisplayImageOptions();
        builder.delayBeforeLoading(150);
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        builder.displayer(new SimpleBitmapDisplayer());
        if (imageResizeOption == ImageResizeOption.VIEW_WIDTH_HEIGHT) {
            builder.extraForDownloader("resize=" + w + "x" + h);
        } else if (imageResizeOption == ImageResizeOption.VIEW_WIDTH) {
            builder.extraForDownloader("resize=" + w + "x" + w);
        }
        // Cancelling the earlier task stops a slower earlier response from replacing the new
        // cover.
        if (awareView != null) {
            ImageLoader.getInstance().cancelDisplayTask(awareView);
        }
        // ImageLoader keys running tasks by getId, which returns the view's hashCode, so each new
        // wrapper for this view maps to the same key.
        awareView = new NonViewAware(new ImageSize(0, 0), ViewScaleType.CROP) {
            private CoverImageView sourceView = CoverImageView.this;

            @Override
            public int getId() {
                return sourceView.hashCode();
            }

            @Override
            public View getWrappedView() {
                return sourceView;
            }

            @Override
            public boolean setImageDrawable(Drawable drawable) {
                if (drawable != null) {
                    Bitmap defaultCover = BitmapFactory.decodeResource(CoverImageView.this.getResources(), R.drawable.albumart_default);
                    if (defaultCover != null) {
                        setImageBitmap(defaultCover);

                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean setImageBitmap(Bitmap bitmap) {
                sourceView.clearAnimation();
                sourceView.setImageBitmap(bitmap);

                AnimUtil.startAlphaAnimation(sourceView, 0f, 1f, 200);
                return true;
            }
        };
        // Drops the old bitmap at once, so the previous cover is not shown while the new one
        // loads.
        setImageBitmap(null);

        final String displayUrl;
        if (loadImageToFit) {
            displayUrl = ImageHelper.getAlbumCoverUrlBySize(currentUrl, w, h);
        }else {
            displayUrl = currentUrl;
        }

        final CoverImageView owner = this;
        // Each of the four callbacks reads imageLoadingListener when it fires, so a listener set
        // after this call still receives events.
        ImageLoader.getInstance().displayImage(displayUrl, awareView, builder.build(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if (owner.imageLoadingListener != null) {
                    owner.imageLoadingListener.onLoadingStarted(imageUri, view);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (owner.imageLoadingListener != null) {
                    owner.imageLoadingListener.onLoadingFailed(imageUri, view, failReason);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (owner.imageLoadingListener != null) {
                    owner.imageLoadingListener.onLoadingComplete(imageUri, view, loadedImage);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (owner.imageLoadingListener != null) {
                    owner.imageLoadingListener.onLoadingCancelled(imageUri, view);
                }
            }
        });
    }

    /**
     * Updates both flags together and invalidates only on a real change.
     */
    public void setRoundCorner(boolean isRoundCorner) {
        if (this.roundCorner != isRoundCorner) {
            this.roundCorner = isRoundCorner;
            this.roundCornerApply = roundCorner;
            invalidate();
        }
    }

    public void setScaleToFit(boolean isScaleToFit) {
        if (this.scaleToFit != isScaleToFit) {
            this.scaleToFit = isScaleToFit;
            invalidate();
        }
    }

    public void setRoundSize(int size) {
        if (this.roundSize != size) {
            this.roundSize = size;
            invalidate();
        }
    }

    /**
     * postInvalidate can be called off the UI thread, as the loader's callbacks may be.
     */
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        postInvalidate();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Read the field once; it may be replaced from another thread
        final Bitmap bitmap = this.bitmap;
        // A null or recycled bitmap draws nothing.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        final int bitmapWidth = bitmap.getWidth();
        final int bitmapHeight = bitmap.getHeight();

        final float sx, sy, tx, ty, sw, sh, tw, th;

        if (scaleToFit) {
            int diffW = Math.abs(width - bitmapWidth);
            int diffH = Math.abs(height - bitmapHeight);

            // Same size on both axes: the whole bitmap maps one to one.
            if (diffW == 0 && diffH == 0) {
                sx = sy = tx = ty = 0;
                sw = bitmap.getWidth();
                sh = bitmap.getHeight();
                tw = width;
                th = height;
            } else if ((long) bitmapWidth * height >= (long) bitmapHeight * width) {
                sx = (bitmapWidth - (int) ((float) bitmapHeight * width / height)) / 2.0f;
                sy = 0;
                sw = (int) ((float) bitmapHeight * width / height);
                sh = bitmapHeight;
                tx = 0;
                ty = 0;
                tw = width;
                th = height;
            } else {
                sx = 0;
                sy = (bitmapHeight - (int) ((float) bitmapWidth * height / width)) / 2.0f;
                sw = bitmapWidth;
                sh = (int) ((float) bitmapWidth * height / width);
                tx = 0;
                ty = 0;
                tw = width;
                th = height;
            }
        } else {
            // Each axis is handled separately with no scaling: a smaller bitmap is centered with
            // margins, a larger one is cropped around its center. View width 300 and bitmap width
            // 200 give tx = 50 and sw = tw = 200; the integer division rounds odd offsets down.
            if (width > bitmapWidth) {
                sx = 0;
                sw = bitmapWidth;
                tx = (width - bitmapWidth) / 2;
                tw = bitmapWidth;
            } else {
                sx = (bitmapWidth - width) / 2;
                sw = width;
                tx = 0;
                tw = width;
            }
            if (height > bitmapHeight) {
                sy = 0;
                sh = bitmapHeight;
                ty = (height - bitmapHeight) / 2;
                th = bitmapHeight;
            } else {
                sy = (bitmapHeight - height) / 2;
                sh = height;
                ty = 0;
                th = height;
            }
        }

        RectF src = rectFPool.acquire();
        if (src == null) {
            src = new RectF(0, 0, 0, 0);
        }
        src.set(sx, sy, sx + sw, sy + sh);
        RectF trg = rectFPool.acquire();
        if (trg == null) {
            trg = new RectF(0, 0, 0, 0);
        }
        trg.set(tx, ty, tx + tw, ty + th);

        Rect srcRect = rectPool.acquire();
        if (srcRect == null) {
            srcRect = new Rect(0, 0, 0, 0);
        }
        // drawBitmap takes an int Rect for the source, so the float source edges are truncated
        // here.
        srcRect.set((int) src.left, (int) src.top, (int) src.right, (int) src.bottom);
        canvas.drawBitmap(bitmap, srcRect, trg, defaultPaint);

        // If round needed, clear everything outside the rounded rect
        if (roundCornerApply) {
            Path path = pathPool.acquire();
            if (path == null) {
                path = new Path();
            } else {
                path.reset();
            }
            // Inverse winding fills everything outside the rounded target rectangle, and the CLEAR
            // paint erases it, leaving the corners transparent; the radius is roundSize pixels on
            // both axes.
            path.addRoundRect(trg, roundSize, roundSize, Path.Direction.CW);
            path.setFillType(Path.FillType.INVERSE_WINDING);

            canvas.drawPath(path, roundPaint);
            pathPool.release(path);
        }

        // Returned to the shared pools for the next draw by any instance.
        rectFPool.release(src);
        rectFPool.release(trg);
        rectPool.release(srcRect);
    }

    /**
     * Int constants accepted by setImageResizeOption and checked in loadCoverImage.
     */
    public static final class ImageResizeOption {
        public final static int NONE = 1;
        public final static int VIEW_WIDTH_HEIGHT = 2;
        public final static int VIEW_WIDTH = 3;
    }

    ImageLoadingListener imageLoadingListener = null;
    /**
     * Only one listener is kept: a second call replaces the first and logs a warning.
     */
    public void setImageLoadingListener(ImageLoadingListener imageLoadingListener) {
        if (this.imageLoadingListener != null) {
            Log.w("CoverImageView", "imageLoadingListener is already setup");
        }
        this.imageLoadingListener = imageLoadingListener;
    }
}
