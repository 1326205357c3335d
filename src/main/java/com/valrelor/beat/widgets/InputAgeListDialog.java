/*
 * Shows the ages 10 to 90 as a tappable list in an untitled dialog sized from the display. Its
 * package-level fields link it to InputAgeButton: the caller sets onAgeItemClickListener before
 * showing, then reads layoutManager and viewHeight to scroll. Tapping a row reports that row's age
 * to the listener and then dismisses the dialog.
 */
package com.valrelor.beat.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.utils.ScreenUtil;

public class InputAgeListDialog extends Dialog {
    private RecyclerView listView;
    private View closeBtn;
    /**
     * Read at tap time, so it can be replaced between shows; when it is null, a tap only closes
     * the dialog.
     */
    OnAgeItemClickListener onAgeItemClickListener;
    LinearLayoutManager layoutManager;
    int viewHeight;

    final class AgeViewHolder extends RecyclerView.ViewHolder {
        TextView ageTextView;

        public AgeViewHolder(View itemView) {
            super(itemView);
            this.ageTextView = ((TextView) itemView.findViewById(R.id.view_age_input_list_item_text));
        }
    }

    final class AgeRecyclerViewAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {
            AgeViewHolder ageViewHolder = (AgeViewHolder)holder;
            // Position i maps to age i + 10, so position 0 is 10 and position 80 is 90.
            final int age = i + FIRST_AGE_NUMBER;
            String ageText = String.valueOf(age);
            ageViewHolder.ageTextView.setText(ageText);
            ageViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onAgeItemClickListener != null) {
                        onAgeItemClickListener.onClick(age);
                    }
                    dismiss();
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_age_input_list_item, viewGroup, false);

            return new AgeViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // 90 - 10 + 1 = 81 rows, with both ends included.
            return LAST_AGE_NUMBER - FIRST_AGE_NUMBER + 1;
        }
    }

    private final static int FIRST_AGE_NUMBER = 10;
    private final static int LAST_AGE_NUMBER = 90;

    public interface OnAgeItemClickListener {
        void onClick(int age);
    }

    public InputAgeListDialog(Context context) {
        super(context);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_age_input_list);
        // A colour value of 0 is fully transparent, so only the layout's own drawing shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        WindowManager.LayoutParams params = getWindow().getAttributes();
        Point displaySize = ScreenUtil.getDisplaySize();
        params.width = (int) (displaySize.x * 0.78);
        // Kept in a field for InputAgeButton's centering. For example, a 1080 by 1920 display
        // gives a window 842 px wide and 1344 px high.
        viewHeight = (int) (displaySize.y * 0.7);
        params.height = viewHeight;
        getWindow().setAttributes(params);

        listView = (RecyclerView) findViewById(R.id.view_age_input_list_recycler_view);
        closeBtn = findViewById(R.id.view_age_input_list_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        layoutManager = new LinearLayoutManager(context);
        listView.setAdapter(new AgeRecyclerViewAdapter());
        listView.setLayoutManager(layoutManager);
        // Starts the list at position 10, which is age 20, until a caller scrolls it elsewhere.
        layoutManager.scrollToPosition(10);
    }
}
