/*
 * Handles the memo step of the gift purchase: the user writes a note, picks a sticker, and then
 * opens the order screen. onCreate takes the shared purchase context from SendActivity and
 * registers with the default EventBus for sticky events, and onDestroy unregisters. The sticker
 * picker slides up from the memo field and slides down once a sticker is chosen, and a
 * keyboard-shown event hides it. The next button stores the memo and sticker id in the context,
 * shows a progress dialog and starts the order activity with request code 15. onActivityResult
 * closes that dialog and shows either an error toast or the host's order result.
 */
package com.valrelor.beat.fragments;


import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatOrderActivity;
import com.valrelor.beat.activities.SendActivity;
import com.valrelor.beat.widgets.BeatProgressDialog;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.StickerNoteEditText;
import com.valrelor.beat.widgets.StickerSelectionView;

import de.greenrobot.event.EventBus;

/**
 * 메모 작성 탭
 */
public final class TrackWriteMemoFragment extends BeatFragment {
    /**
     * memo and stickerId are written into this shared object just before it is passed to the order
     * intent.
     */
    protected SendActivity.TrackBuyContext buyContext;
    private StickerSelectionView stickerSelectionView;
    /**
     * A new dialog is created on each tap of the next button, and onActivityResult dismisses it
     * for request code 15.
     */
    private BeatProgressDialog bpd;

    @Override
    public final void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The cast requires the host activity to be a SendActivity.
        buyContext = ((SendActivity)getActivity()).getBuyContext();
        getActivity();
        // With sticky registration, EventBus delivers the most recent sticky event of each
        // subscribed type right away.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                   final Bundle savedInstanceState) {
        // 초기화
        final View view = inflater.inflate(R.layout.fragment_track_write_memo, container, false);
        final StickerNoteEditText inputMemoField = (StickerNoteEditText) view.findViewById(R.id.input_memo_field);
        final ImageButton btnNext = (ImageButton) view.findViewById(R.id.btn_next_step);
        stickerSelectionView = (StickerSelectionView) view.findViewById(R.id.sticker_selector);
        inputMemoField.setDarkBackgroundTone(false);

        // The sticker button on the memo field loads the slide-up animation and shows the picker.
        inputMemoField.setOnStickerClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation up = AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_up);
                stickerSelectionView.startAnimation(up);
                stickerSelectionView.setVisibility(View.VISIBLE);   // 스티커 리스트 올릴때
            }
        });

        // A tap on the picker puts the clicked sticker into the memo field and then slides the
        // picker down.
        stickerSelectionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = v.getContext();
                inputMemoField.setStickerItem(v);
                Animation down = AnimationUtils.loadAnimation(context, R.anim.slide_down_2);
                down.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The picker is hidden only when the animation ends, so it stays visible
                        // while it slides down.
                        stickerSelectionView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                // After the slide-down starts, the soft keyboard is toggled with SHOW_FORCED so
                // the user can go on typing.
                stickerSelectionView.startAnimation(down);
                ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                                        .toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });
        
        // 주문하기 클릭
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                bpd = new BeatProgressDialog(TrackWriteMemoFragment.this.getActivity());
                // A cancelable dialog can be dismissed by the user while the order activity is
                // still open.
                bpd.setCancelable(true);
                bpd.show();
                
                
                // An empty memo is stored as null rather than as an empty string.
                if(inputMemoField.getText().length() != 0)
                {
                    final String note = inputMemoField.getText();
                    buyContext.memo = note;
                }
                else
                {
                    buyContext.memo = null;
                }

                // Takes the id of the sticker item currently attached to the memo field's sticker
                // view.
                buyContext.stickerId = inputMemoField.stickerView.item.id;
                final Intent intent = BeatOrderActivity.startGiftMixOrder(getActivity(), buyContext);
                // Request code 15 is the one onActivityResult handles, and it closes the progress
                // dialog there.
                startActivityForResult(intent, 15);
            }
        });

        return view;
    }

    /**
     * EventBus calls this on the main thread. Only a keyboard-shown event does anything: it hides
     * the picker and posts PlayHeadHideEvent(true). A keyboard-hidden event is ignored.
     */
    public void onEventMainThread(Events.VirtualKeyboardEvent e) {
        if(e.isShow()) {
            stickerSelectionView.setVisibility(View.GONE);  // 키보드 올릴때 스티커 리스트 숨김
            EventBus.getDefault().post(new Events.PlayHeadHideEvent(true));
        }
    }
    
    /**
     * For request code 15, a cancel shows a gift-failure error, and an OK asks SendActivity to
     * show the order result. Other codes go to the superclass.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 15:
                if(bpd != null && bpd.isShowing()) bpd.dismiss();
                switch (resultCode) {
                    case Activity.RESULT_CANCELED:
                        BeatToastDialog.showError(R.string.gift_failed);
                        break;
                    case Activity.RESULT_OK:
                        ((SendActivity)getActivity()).showOrderResult();
                        break;
                    default:
                        break;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before destruction so EventBus stops delivering events to this fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
