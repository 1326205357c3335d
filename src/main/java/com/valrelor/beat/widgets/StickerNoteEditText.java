/*
 * Pairs a sticker picker button with a multi-line note field in one horizontal row and exposes
 * both through a small API. Taps on the sticker button go to whatever listener is passed to
 * setOnStickerClickListener, and the note text is read and written as plain strings. setReadOnly
 * should be called before setStickerItem, because an empty sticker is hidden only when readonly is
 * already set at the moment the item is applied.
 */
package com.valrelor.beat.widgets;


import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.StickerSelectionView.StickerItem;
import com.valrelor.beat.widgets.StickerSelectionView.StickerItemView;

public class StickerNoteEditText extends LinearLayout {
	/**
	 * Public, so the trigger's item and theme can be read or changed from outside this view.
	 */
	public final StickerTriggerView stickerView;
	private final EditText noteView;
	private boolean readonly = false;

	public StickerNoteEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		final int pad = ScreenUtil.toPx(8);
		setPadding(pad, pad, pad, pad);
		setOrientation(LinearLayout.HORIZONTAL);
		setMinimumHeight(ScreenUtil.toPx(120));
		
		stickerView = new StickerTriggerView(context);
		noteView = new EditText(context);
		
		// style
		noteView.setLineSpacing(ScreenUtil.toPx(4), 1f);
		noteView.setSingleLine(false);
		noteView.setGravity(Gravity.TOP);
		noteView.setPadding(ScreenUtil.toPx(8), ScreenUtil.toPx(8), ScreenUtil.toPx(22), ScreenUtil.toPx(20));
		// Resource 0 removes the EditText's default background.
		noteView.setBackgroundResource(0);
		
		int size = ScreenUtil.toPx(86);
		LinearLayout.LayoutParams stickerParam = new LinearLayout.LayoutParams(size, size);
		stickerParam.rightMargin = ScreenUtil.toPx(10);
		
		// attach
		addView(stickerView, stickerParam);
		// The sticker keeps its fixed square size with a right margin, and the note takes the
		// remaining space beside it.
		addView(noteView, LayoutHelper.createLinear(false, false, 0f));
	}

	public StickerNoteEditText(Context context) {
		this(context, null, 0);
	}

	public StickerNoteEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public void setReadOnly() {
		this.readonly = true;
		// Passing null to the trigger's overridden setOnClickListener clears its stored listener,
		// so later taps no longer open the picker.
		stickerView.setOnClickListener(null);
		noteView.setFocusable(false);
		noteView.setCursorVisible(false);
	}
	
	public void setDarkBackgroundTone(boolean asDarkBackgroundTone) {
		stickerView.setTriggerViewTheme(asDarkBackgroundTone ? StickerTriggerView.THEME.DARK : StickerTriggerView.THEME.GRAY);
	}
	
	public void setStickerItem(View view) {
		// Only a StickerItemView carries an item to copy; any other view, or null, raises
		// IllegalArgumentException.
		if (view == null || !(view instanceof StickerItemView)) throw new IllegalArgumentException("view should be a child of StickerItemView");
		StickerItemView siview = (StickerItemView)view;
		setStickerItem(siview.item);
	}
	
	public void setStickerItem(int id) {
		setStickerItem(new StickerItem(id));
	}
	
	public void setStickerItem(StickerItem item) {
		stickerView.setItem(item);
		// In read-only mode an empty sticker (id 0) is hidden instead of showing a placeholder;
		// this method never makes it visible again.
		if (readonly && item.id == 0) {
			stickerView.setVisibility(View.GONE);
		}
	}
	
	public void setText(String content) {
		// A null note is shown as an empty field.
		noteView.setText(content == null ? "" : content);
	}
	
	public final String getText() {
		return noteView.getText().toString();
	}
	
	public void setOnStickerClickListener(OnClickListener listener) {
		stickerView.setOnClickListener(listener);
	}
}
