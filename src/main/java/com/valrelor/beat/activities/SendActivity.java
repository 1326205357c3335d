package com.valrelor.beat.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.fragments.GiftSendOrderResultFragment;
import com.valrelor.beat.fragments.TrackBuySummaryOrderFragment;
import com.valrelor.beat.fragments.TrackBuyUserSelectFragment;
import com.valrelor.beat.fragments.TrackWriteMemoFragment;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.MixTrackContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.widgets.BeatToastDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Gift sending: pick friends, then send a mix (summary, memo, order, result), tracks or a
 * voucher through BeatOrderActivity. The fragments share the TrackBuyContext.
 */
public class SendActivity extends BeatActivity {
    private static final String TAG = "beat.send";
    /** Gift of the tracks in trackIds. */
    public static final int MODE_GIFT_TRACKS = 0;
    /** Gift of the mix (or voucher) named by contextId. */
    public static final int MODE_GIFT_MIX = 2;

    private static final int REQUEST_ORDER = 16;

    /** What is being sent, to whom, and with which note; filled step by step. */
    public static class TrackBuyContext {
        public int mode;
        public String contextId;
        public String giftMethod;
        public UserContent loginUser;
        public List<String> trackIds;
        public List<TrackContent> selectedTrack;
        public List<UserContent> receiveUsers;
        public String memo;
        public int stickerId;
    }

    private TrackBuyContext buyContext;
    private View btnNext;

    /** Gift of a mix (gift method "beat" or other) or of a voucher (gift method "voucher"). */
    public static Intent createIntent(String target, String giftMethod) {
        Intent intent = new Intent(BeatApp.getInstance(), SendActivity.class);
        intent.putExtra("mode", MODE_GIFT_MIX);
        intent.putExtra("context_id", target);
        intent.putExtra("gift_method", giftMethod);
        return intent;
    }

    /** Gift of the given tracks. */
    public static Intent createIntent(String[] trackIds) {
        Intent intent = new Intent(BeatApp.getInstance(), SendActivity.class);
        intent.putExtra("mode", MODE_GIFT_TRACKS);
        intent.putStringArrayListExtra("track_ids", new ArrayList<String>(Arrays.asList(trackIds)));
        return intent;
    }

    public TrackBuyContext getBuyContext() {
        return buyContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        buyContext = new TrackBuyContext();
        Intent intent = getIntent();
        buyContext.mode = intent.getIntExtra("mode", MODE_GIFT_MIX);
        buyContext.contextId = intent.getStringExtra("context_id");
        buyContext.giftMethod = intent.getStringExtra("gift_method");
        buyContext.trackIds = intent.getStringArrayListExtra("track_ids");
        buyContext.loginUser = UserResolver.i(BeatApp.getInstance()).getCurrentUser();
        buyContext.receiveUsers = new ArrayList<UserContent>();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send);

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnNext = findViewById(R.id.btn_next);
        btnNext.setEnabled(false);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUsersSelected();
            }
        });

        if (buyContext.loginUser == null) {
            finish();
            return;
        }
        if (isMixGift()) {
            loadMixTracks();
        }
        TrackBuyUserSelectFragment fragment = savedInstanceState == null ? new TrackBuyUserSelectFragment()
                : (TrackBuyUserSelectFragment) getSupportFragmentManager().findFragmentByTag("user_select");
        if (fragment != null) {
            fragment.onSelectListener = new TrackBuyUserSelectFragment.OnSelectListener() {
                @Override
                public void onSelect(List<UserContent> selectedUsers) {
                    buyContext.receiveUsers = selectedUsers;
                    btnNext.setEnabled(selectedUsers != null && !selectedUsers.isEmpty());
                }
            };
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.send_fragment_container, fragment, "user_select").commit();
        }
    }

    private boolean isMixGift() {
        return buyContext.mode == MODE_GIFT_MIX && !"voucher".equals(buyContext.giftMethod) && buyContext.contextId != null;
    }

    /** The mix's tracks are the tracks the summary offers to the receivers. */
    private void loadMixTracks() {
        MixResolver.i(this).getMix(buyContext.contextId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override
            public void onSuccess(Object result) {
                MixContent mix = (MixContent) result;
                MixResolver.i(SendActivity.this).getMixTracksAndTracks(mix, new BaseResolver.MixTrackListAndTracksMapResultHandler() {
                    @Override
                    public void onSuccess(List<MixTrackContent> mixTracks, Map<String, TrackContent> tracks) {
                        List<TrackContent> selected = new ArrayList<TrackContent>();
                        for (MixTrackContent mixTrack : mixTracks) {
                            TrackContent track = tracks.get(mixTrack.getKey());
                            if (track != null) {
                                selected.add(track);
                            }
                        }
                        buyContext.selectedTrack = selected;
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "getMixTracksAndTracks", e);
                        BeatToastDialog.showError(R.string.gift_failed);
                        finish();
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "getMix", e);
                BeatToastDialog.showError(R.string.gift_failed);
                finish();
            }
        });
    }

    /** After the friends are picked: a mix goes on to the summary, the rest straight to the order. */
    private void onUsersSelected() {
        if (buyContext.receiveUsers == null || buyContext.receiveUsers.isEmpty()) {
            BeatToastDialog.showError(R.string.find_user_receive_gift_failed);
            return;
        }
        if (isMixGift()) {
            btnNext.setVisibility(View.GONE);
            replaceFragment(new TrackBuySummaryOrderFragment());
        } else if ("voucher".equals(buyContext.giftMethod)) {
            startActivityForResult(BeatOrderActivity.startGiftVoucherOrder(this, buyContext.contextId, buyContext), REQUEST_ORDER);
        } else {
            startActivityForResult(BeatOrderActivity.startGiftTrackOrder(this, buyContext), REQUEST_ORDER);
        }
    }

    public void showWriteMemo() {
        btnNext.setVisibility(View.GONE);
        replaceFragment(new TrackWriteMemoFragment());
    }

    public void showOrderResult() {
        btnNext.setVisibility(View.GONE);
        replaceFragment(new GiftSendOrderResultFragment());
    }

    private void replaceFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.send_fragment_container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ORDER) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                BeatToastDialog.showError(R.string.gift_failed);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
