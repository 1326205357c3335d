/*
 * A chat input bar with a text box, an OK button and an add-track button. The add-track button
 * starts TrackAddActivity. The owner sets the OK action and may fill or read the public text box
 * directly.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valrelor.beat.R;
import com.valrelor.beat.mix.TrackAddActivity;

public class ChattingInput extends LinearLayout {
    private View okBtn;
    public EditText inputTextBox;
    private View addTrackBtn;

    public ChattingInput(Context context) {
        super(context);
        initView(context);
    }

    public ChattingInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ChattingInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.view_chatting_input, this);

        okBtn = findViewById(R.id.view_chatting_input_ok);
        inputTextBox = (EditText)findViewById(R.id.view_chatting_input_text_box);
        addTrackBtn = findViewById(R.id.view_chatting_input_add_track);
        addTrackBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes true to startForTrack, using this view's context.
                TrackAddActivity.startForTrack(getContext(), true);
            }
        });
    }

    /**
     * Replaces any listener set earlier on the OK button.
     */
    public void setOnOkBtnClickListener(View.OnClickListener onOkBtnClickListener) {
        okBtn.setOnClickListener(onOkBtnClickListener);
    }

    /**
     * Replaces the whole text of the box rather than appending.
     */
    public void setInputData(String data) {
        inputTextBox.setText(data);
    }
}
