/*
 * A FrameLayout that, before its children are drawn, paints a white shape with a drop shadow
 * behind each child that implements Shadowable. Each shape covers the child's bounds, enlarged on
 * every side by the child's growth value. The shadow settings come from the child, and the shape
 * is a rectangle or an oval.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ShadowableFrameLayout extends FrameLayout {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ShadowableFrameLayout(Context context) {
        this(context, null);
    }

    public ShadowableFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Uses a software layer because Paint.setShadowLayer on shapes is not drawn under hardware
        // acceleration on many Android versions.
        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
        // ViewGroups skip onDraw by default, and this turns it back on.
        setWillNotDraw(false);
        setWillNotCacheDrawing(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF r = new RectF();
        View item;
        Shadowable shadowItem;
        // onDraw runs before the children are drawn, so the shapes end up underneath them.
        for (int i = 0; i < getChildCount(); i++) {
            item = getChildAt(i);
            if (item instanceof Shadowable) {
                shadowItem = (Shadowable) item;
                paint.setShadowLayer(shadowItem.getShadowBlurRadius(), shadowItem.getShadowDx(), shadowItem.getShadowDy(), shadowItem.getShadowColor());
                float grow = shadowItem.getShadowGrow();
                // For example, a child at left 10 and top 20, measured at 100x50 with a growth of
                // 4, gives r = (6, 16, 114, 74).
                r.left = item.getLeft() - grow;
                r.top = item.getTop() - grow;
                r.right = r.left + item.getMeasuredWidth() + 2 * grow;
                r.bottom = r.top + item.getMeasuredHeight() + 2 * grow;
                paint.setColor(Color.WHITE);
                if (shadowItem.getShadowShape() == Shadowable.Shape.OVAL) {
                    canvas.drawOval(r, paint);
                } else if (shadowItem.getShadowShape() == Shadowable.Shape.RECT) {
                    canvas.drawRect(r, paint);
                }
                // Removes the shadow from the shared paint, which is also the layer paint, once
                // each child's shape is drawn.
                paint.setShadowLayer(0, 0, 0, 0);
            }
        }
    }

}
