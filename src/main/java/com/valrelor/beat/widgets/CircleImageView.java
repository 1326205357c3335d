package com.valrelor.beat.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its bitmap with round corners. A radius of -1 (the default) draws a
 * circle, 0 draws the plain image.
 */
public class CircleImageView extends ImageView {

    protected int radius = -1;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    /** False where the bitmap arrives already rounded. */
    protected boolean shouldProcessRoundCorner() {
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (radius == 0 || !shouldProcessRoundCorner() || !(drawable instanceof BitmapDrawable)
                || ((BitmapDrawable) drawable).getBitmap() == null || getWidth() == 0 || getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, getWidth(), getHeight(), true);
        canvas.drawBitmap(getRoundedRectBitmap(scaled, radius), 0, 0, null);
    }

    /** A copy of bitmap with corners of the given radius; a negative radius makes a circle. */
    public static Bitmap getRoundedRectBitmap(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float r = radius < 0 ? Math.min(w, h) / 2f : radius;
        canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, paint);
        return output;
    }
}
