/*
 * Forwards the view's window attach and detach callbacks to one optional listener, so other code
 * can react when the view joins or leaves a window.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class DetachDetectorView extends View {

	/**
	 * Can be null. Both callbacks check for null first, so having no listener is allowed.
	 */
	private OnAttachDetachListener onAttachDetachListener;

	public DetachDetectorView(Context context) {
		super(context);
	}

	public DetachDetectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachDetectorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Setting a new listener replaces the previous one, and passing null stops notifications.
	 */
	public void setOnAttachDetachListener(OnAttachDetachListener listener) {
		onAttachDetachListener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (onAttachDetachListener != null) {
			onAttachDetachListener.onAttach();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (onAttachDetachListener != null) {
			onAttachDetachListener.onDetach();
		}
	}

	public interface OnAttachDetachListener {
		void onAttach();
		void onDetach();
	}
}
