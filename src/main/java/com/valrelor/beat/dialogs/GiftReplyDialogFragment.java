package com.valrelor.beat.dialogs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.StickerNoteEditText;

/**
 * The memo that came with a gifted mix, read-only with its sticker, and a box to reply to the
 * sender.
 */
public class GiftReplyDialogFragment extends BeatDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.BlackToolbarTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_gift_reply, container, false);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        final String sharingId = args.getString("sharing_id");

        StickerNoteEditText memo = (StickerNoteEditText) view.findViewById(R.id.gift_memo);
        memo.setReadOnly();
        memo.setText(args.getString("memo"));
        memo.setStickerItem(args.getInt("sticker_id"));

        final StickerNoteEditText reply = (StickerNoteEditText) view.findViewById(R.id.gift_reply);
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String message = reply.getText().trim();
                if (TextUtils.isEmpty(message)) {
                    return;
                }
                v.setEnabled(false);
                BeatApp.getInstance().then(new UserService(BeatApp.getInstance()).replyMixSharing(sharingId, message, 0),
                        new CompleteCallable<Void>() {
                            @Override
                            public void onComplete(Void result, Throwable error) {
                                v.setEnabled(true);
                                if (error != null) {
                                    BeatToastDialog.showError(R.string.gift_reply_failed);
                                    return;
                                }
                                BeatToastDialog.showToast(R.string.gift_reply_sent);
                                if (isAdded()) {
                                    dismiss();
                                }
                            }
                        });
            }
        });
        return view;
    }

    /** Opens the memo of one gift sharing. */
    public static class OnClickListener implements View.OnClickListener {
        private final String sharingId;
        private final String memo;
        private final int stickerId;
        private final FragmentManager fragmentManager;
        private final String tag;

        public OnClickListener(String sharingId, String memo, int stickerId, FragmentManager fragmentManager, String tag) {
            this.sharingId = sharingId;
            this.memo = memo;
            this.stickerId = stickerId;
            this.fragmentManager = fragmentManager;
            this.tag = tag;
        }

        @Override
        public void onClick(View v) {
            GiftReplyDialogFragment dialog = new GiftReplyDialogFragment();
            Bundle b = new Bundle();
            b.putString("sharing_id", sharingId);
            b.putString("memo", memo);
            b.putInt("sticker_id", stickerId);
            dialog.setArguments(b);
            dialog.show(fragmentManager, tag);
        }
    }
}
