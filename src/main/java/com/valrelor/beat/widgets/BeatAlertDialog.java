/*
 * Builds alert dialogs whose whole body is one inflated custom layout. The constructor finds the
 * title, content and button views in it and hands the layout to AlertDialog.Builder.setView, and
 * the overridden setters then fill and reveal those views instead of the stock dialog parts.
 * Button listeners read the builder's recentDialog field, which create() sets, so they report and
 * dismiss the dialog most recently built. setMessage and setView both replace the single content
 * frame, so whichever is called last wins, and cancel() acts on that same remembered dialog.
 */
package com.valrelor.beat.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.utils.ScreenUtil;

public final class BeatAlertDialog extends AlertDialog{

    protected BeatAlertDialog() {
        super(null);
    }

    public static class Builder extends AlertDialog.Builder {
        private LinearLayout dialogTitleArea;
        private FrameLayout dialogTitleContent;

        private TextView dialogTitle;
        private FrameLayout dialogContent;
        private LinearLayout dialogButtonsArea;
        private LinearLayout btnPositive;
        private TextView txtPositive;
        private TextView btnNeutral;
        private LinearLayout btnNegative;
        private TextView txtNegative;

        /**
         * Set by create() and null until then, in which case a button without a listener does
         * nothing on click and cancel() does nothing.
         */
        private AlertDialog recentDialog;

        public Builder(Context context) {
            this(context, 0);
        }

        /**
         * The custom layout is installed on the parent builder here, once; the public setView
         * below never reaches the parent and only swaps what sits inside the content frame.
         */
        public Builder(Context context, int theme) {
            super(context, theme);

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View userView = inflater.inflate(R.layout.widget_beat_alert_dialog, null);

            dialogTitleArea = (LinearLayout) userView.findViewById(R.id.dialog_title_area);
            dialogTitleContent = (FrameLayout) userView.findViewById(R.id.dialog_title_content);

            dialogTitle = (TextView) userView.findViewById(R.id.dialog_title);
            dialogContent = (FrameLayout) userView.findViewById(R.id.dialog_content);
            dialogButtonsArea = (LinearLayout) userView.findViewById(R.id.dialog_buttons_area);
            btnPositive = (LinearLayout) userView.findViewById(R.id.dialog_btn_positive_area);
            txtPositive = (TextView) userView.findViewById(R.id.txt_positive);
            btnNeutral = (TextView) userView.findViewById(R.id.dialog_btn_neutral);
            btnNegative = (LinearLayout) userView.findViewById(R.id.dialog_btn_negative_area);
            txtNegative = (TextView) userView.findViewById(R.id.txt_negative);
            userView.findViewById(R.id.dialog_btn_close);

            super.setView(userView);
        }

        @Override
        public AlertDialog.Builder setCustomTitle(View view) {
            dialogTitleContent.removeAllViews();
            dialogTitleContent.addView(view);

            dialogTitleArea.setVisibility(View.VISIBLE);

            return this;
        }

        @Override
        public final Builder setTitle(int titleId) {
            // Resolves the string resource and delegates, so both overloads share the one path
            // that reveals the title area.
            String title = getContext().getString(titleId);
            return setTitle(title);
        }

        @Override
        public final Builder setTitle(CharSequence title) {
            dialogTitle.setText(title);

            dialogTitleArea.setVisibility(View.VISIBLE);

            return this;
        }

        @Override
        public final Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            String text = getContext().getString(textId);
            return setPositiveButtonInternal(text, listener);
        }

        @Override
        public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setPositiveButtonInternal(text, listener);
        }

        /**
         * A null listener makes a click dismiss the dialog. Otherwise it runs on every click and
         * nothing here dismisses the dialog, so the listener has to do that if needed.
         */
        private Builder setPositiveButtonInternal(CharSequence text, final DialogInterface.OnClickListener listener) {
            txtPositive.setText(text);
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The listener receives recentDialog and BUTTON_POSITIVE, matching the
                        // stock DialogInterface contract.
                        listener.onClick(recentDialog, AlertDialog.BUTTON_POSITIVE);
                    } else if (recentDialog != null) {
                        recentDialog.dismiss();
                    }
                }
            });

            btnPositive.setVisibility(View.VISIBLE);
            dialogButtonsArea.setVisibility(View.VISIBLE);

            return this;
        }

        @Override
        public final Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            String text = getContext().getString(textId);
            return setNegativeButton(text, listener);
        }

        @Override
        public final Builder setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener) {
            txtNegative.setText(text);
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onClick(recentDialog, AlertDialog.BUTTON_NEGATIVE);
                    } else if (recentDialog != null) {
                        recentDialog.dismiss();
                    }
                }
            });

            btnNegative.setVisibility(View.VISIBLE);
            dialogButtonsArea.setVisibility(View.VISIBLE);

            return this;
        }

        @Override
        public final Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            String text = getContext().getString(textId);
            return setNeutralButton(text, listener);
        }

        @Override
        public final Builder setNeutralButton(CharSequence text, final DialogInterface.OnClickListener listener) {
            btnNeutral.setText(text);
            btnNeutral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onClick(recentDialog, AlertDialog.BUTTON_NEUTRAL);
                    } else if (recentDialog != null) {
                        recentDialog.dismiss();
                    }
                }
            });

            btnNeutral.setVisibility(View.VISIBLE);
            dialogButtonsArea.setVisibility(View.VISIBLE);

            return this;
        }

        @Override
        public final Builder setMessage(int messageId) {
            String message = getContext().getString(messageId);
            return setMessage(message);
        }

        @Override
        public final Builder setMessage(CharSequence message) {
            // The message gets 16 (through ScreenUtil.toPx) as both margin and padding on every
            // side, centred black text of size 16 in scaled units, and fills the content frame.
            int margin = ScreenUtil.toPx(16.0f);

            TextView messageView = new TextView(getContext());
            messageView.setText(message);
            messageView.setTextColor(getContext().getResources().getColor(R.color.beat_black));
            messageView.setTextSize(16);
            messageView.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(margin, margin, margin, margin);

            messageView.setPadding(margin, margin, margin, margin);

            messageView.setLayoutParams(lp);

            // Goes through setView, so a later setView call discards the message and vice versa.
            return setView(messageView);
        }

        @Override
        public final Builder setView(View userView) {
            // Clears the content frame first, so only the latest view or message is shown.
            dialogContent.removeAllViews();
            dialogContent.addView(userView);

            return this;
        }

        @Override
        public AlertDialog create() {
            // Remembering the dialog here is what lets the button handlers and cancel() reach it;
            // a builder that creates several dialogs only tracks the last one.
            recentDialog = super.create();

            return recentDialog;
        }

        /**
         * Cancels rather than dismisses the last created dialog, so its cancel listener runs;
         * before create() this does nothing.
         */
        public final void cancel() {
            if(recentDialog != null) {
                recentDialog.cancel();
            }
        }
    }
}
