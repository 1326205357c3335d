package com.valrelor.beat.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Icon, title and subtitle with a positive and an optional negative button. Built from a server
 * "meta" map, it also lists feedback reasons (meta "items") to pick from and a box for the user's
 * own words. The buttons and listeners may be set after showInstance, before the view is shown.
 */
public class BeatFeedbackDialog extends BeatDialogFragment {

    public String negativeButtonLabel;
    public View.OnClickListener negativeButtonClickListener;
    public OnFeedbackListItemClickListener feedbackItemClickListener;
    public TextWatcher userCustomFeedbackTextWatcher;
    public TextView btnPositive;

    private String positiveButtonLabel;
    private View.OnClickListener positiveButtonClickListener;
    private TextView btnNegative;
    private EditText editCustomFeedback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.BlackToolbarTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_beat_feedback, container, false);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();

        ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);
        int icon = args.getInt("icon");
        if (icon != 0) {
            imgIcon.setImageResource(icon);
        } else {
            imgIcon.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.txt_title)).setText(args.getString("title"));
        TextView txtSubtitle = (TextView) view.findViewById(R.id.txt_subtitle);
        txtSubtitle.setText(args.getString("subtitle"));
        txtSubtitle.setVisibility(TextUtils.isEmpty(args.getString("subtitle")) ? View.GONE : View.VISIBLE);

        LinearLayout listItems = (LinearLayout) view.findViewById(R.id.list_feedback_items);
        ArrayList<String> items = args.getStringArrayList("items");
        if (items != null) {
            for (final String item : items) {
                TextView row = (TextView) inflater.inflate(R.layout.beat_feedback_item, listItems, false);
                row.setText(item);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (feedbackItemClickListener != null) {
                            feedbackItemClickListener.onClick(item);
                        }
                    }
                });
                listItems.addView(row);
            }
        }
        editCustomFeedback = (EditText) view.findViewById(R.id.edit_custom_feedback);
        editCustomFeedback.setVisibility(args.getBoolean("custom") ? View.VISIBLE : View.GONE);

        btnPositive = (TextView) view.findViewById(R.id.btn_positive);
        btnNegative = (TextView) view.findViewById(R.id.btn_negative);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        applyButtons();
        if (userCustomFeedbackTextWatcher != null && editCustomFeedback != null) {
            editCustomFeedback.removeTextChangedListener(userCustomFeedbackTextWatcher);
            editCustomFeedback.addTextChangedListener(userCustomFeedbackTextWatcher);
        }
    }

    private void applyButtons() {
        if (btnPositive == null) {
            return;
        }
        btnPositive.setVisibility(positiveButtonLabel == null ? View.GONE : View.VISIBLE);
        btnPositive.setText(positiveButtonLabel);
        btnPositive.setOnClickListener(positiveButtonClickListener);
        btnNegative.setVisibility(negativeButtonLabel == null ? View.GONE : View.VISIBLE);
        btnNegative.setText(negativeButtonLabel);
        btnNegative.setOnClickListener(negativeButtonClickListener);
    }

    public BeatFeedbackDialog setPositiveButton(String label, View.OnClickListener listener) {
        this.positiveButtonLabel = label;
        this.positiveButtonClickListener = listener;
        applyButtons();
        return this;
    }

    /** What the user typed as own feedback, or null. */
    public String getUserCustomFeedback() {
        if (editCustomFeedback == null) {
            return null;
        }
        String text = editCustomFeedback.getText().toString().trim();
        return text.isEmpty() ? null : text;
    }

    public static BeatFeedbackDialog showInstance(BeatActivity activity, int icon, String title, String subtitle) {
        Bundle b = new Bundle();
        b.putInt("icon", icon);
        b.putString("title", title);
        b.putString("subtitle", subtitle);
        return showInstance(activity, b);
    }

    /** From the server's meta: "title", "subtitle" and the reasons in "items". */
    public static BeatFeedbackDialog showInstance(BeatActivity activity, Map<String, Object> meta) {
        Bundle b = new Bundle();
        b.putString("title", meta.get("title") == null ? null : String.valueOf(meta.get("title")));
        b.putString("subtitle", meta.get("subtitle") == null ? null : String.valueOf(meta.get("subtitle")));
        ArrayList<String> items = new ArrayList<String>();
        if (meta.get("items") instanceof List) {
            for (Object item : (List<?>) meta.get("items")) {
                if (item != null) {
                    items.add(String.valueOf(item));
                }
            }
        }
        b.putStringArrayList("items", items);
        b.putBoolean("custom", true);
        return showInstance(activity, b);
    }

    private static BeatFeedbackDialog showInstance(BeatActivity activity, Bundle args) {
        BeatFeedbackDialog dialog = new BeatFeedbackDialog();
        dialog.setArguments(args);
        return AboutBeatDialogFragment.show(activity, dialog, "beat_feedback");
    }

    public interface OnFeedbackListItemClickListener {
        void onClick(String message);
    }
}
