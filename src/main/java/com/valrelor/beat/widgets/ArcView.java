/*
 * Draws a full background ring and then a foreground arc in the oval given by setOvalSize. The arc
 * starts at startAngle and sweeps endAngle - startAngle degrees. The setters only store values and
 * never invalidate, so callers must request a redraw.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcView extends View {
	private Paint fgPaint;
	private Paint bgPaint;
	private RectF arcOval = new RectF();
	private float startAngle;
	private float endAngle;
	private Canvas arcCanvas;
	
	public ArcView(Context context) {
		super(context);
		init();
	}
	
	public ArcView(Context context, AttributeSet att) {
		super(context, att);
		init();
	}
	
	public ArcView(Context context, AttributeSet att, int defStyle) {
		super(context, att, defStyle);
		init();
	}	
	
	private void init() {
		fgPaint = new Paint();
		bgPaint = new Paint();
		fgPaint.setAntiAlias(true);
		bgPaint.setAntiAlias(true);
		fgPaint.setStyle(Paint.Style.STROKE);
		bgPaint.setStyle(Paint.Style.STROKE);		
	}
	
	public void setBackgroundARGB(int a, int r, int g, int b) {
		bgPaint.setARGB(a, r, g, b);
	}
	
	/**
	 * Overrides View's method, so the color goes to the ring's paint and the view's own background
	 * is left unchanged.
	 */
	@Override
	public void setBackgroundColor(int color) {
		bgPaint.setColor(color);
	}
	
	public void setForegroundARGB(int a, int r, int g, int b) {
		fgPaint.setARGB(a, r, g, b);
	}
	
	public void setForegroundColor(int color) {
		fgPaint.setColor(color);
	}
	
	public void setWidth(float width) {
		fgPaint.setStrokeWidth(width);
		bgPaint.setStrokeWidth(width);
	}
	
	public void setOvalSize(float left, float top, float right, float bottom) {
		arcOval.set(left, top, right, bottom);
	}
	
	public void setStartAngle(float angle) {
		startAngle = angle;
	}
	
	public void setEndAngle(float angle) {
		endAngle = angle;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		arcCanvas = canvas;
		float
				angle = endAngle - startAngle;

		// The sweep is folded into range once: start 270 and end 90 give -180 and then 180, and
		// start -400 and end 30 give 430 and then 70. A sweep beyond ±720 stays out of range after
		// the single step.
		if (angle > 360.0f) {
			angle -= 360.0f;
		} else if (angle < 0.0f) {
			angle += 360.0f;
		}

		// useCenter is false, so only the strokes are drawn; the full 360-degree background ring
		// goes down first so the foreground arc lies on top.
		arcCanvas.drawArc(arcOval
				, 0
				, 360
				, false
				, bgPaint);

		arcCanvas.drawArc(arcOval
				, startAngle
				, angle
				, false
				, fgPaint);
    }
}
