package com.valrelor.beat.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.musicinfo.MixInfoActivity;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.api.model.MixSharing;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.widgets.BeatProgressDialog;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.ProfileImageView;
import com.valrelor.beat.widgets.StickerNoteEditText;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A mix someone gave the user: sender, note and mix, with "take" (the mix is added to the
 * user's mixes and opened) and "later". With auto accept the gift is taken at once.
 */
public class MixReceivedActivity extends BeatActivity {
    private static final String TAG = "beat.mixgift";

    private MixSharing sharing;
    private String sharingId;
    private BeatProgressDialog progress;

    public static Intent createViewIntent(String sharingId) {
        Intent intent = new Intent(BeatApp.getInstance(), MixReceivedActivity.class);
        intent.putExtra("sharing_id", sharingId);
        return intent;
    }

    public static Intent createViewIntent(MixSharing sharing, boolean autoAccept) {
        Intent intent = createViewIntent(sharing.getId());
        intent.putExtra("sharing", (Parcelable) sharing);
        intent.putExtra("auto_accept", autoAccept);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mix_received);

        sharingId = getIntent().getStringExtra("sharing_id");
        sharing = getIntent().getParcelableExtra("sharing");
        final UserContent user = UserResolver.i(this).getCurrentUser();
        if (TextUtils.isEmpty(sharingId) || user == null) {
            finish();
            return;
        }

        findViewById(R.id.btn_take).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                take();
            }
        });
        findViewById(R.id.btn_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (getIntent().getBooleanExtra("auto_accept", false)) {
            take();
        } else if (sharing != null) {
            bind(sharing);
        } else {
            then(new UserService(this).getMixSharing(user.getUserId(), true, sharingId), new CompleteCallback<MixSharing>() {
                @Override
                protected void onSuccess(MixSharing result) {
                    if (result == null) {
                        onError(new IllegalStateException("no sharing " + sharingId));
                        return;
                    }
                    sharing = result;
                    bind(result);
                }

                @Override
                protected void onError(Throwable e) {
                    Log.e(TAG, "getMixSharing", e);
                    BeatToastDialog.showError(R.string.toast_server_error);
                    finish();
                }
            });
        }
    }

    private void bind(MixSharing sharing) {
        if (sharing.getSender() != null) {
            ((ProfileImageView) findViewById(R.id.sender_profile_photo)).setUser(new UserContent(sharing.getSender()));
            ((TextView) findViewById(R.id.guide_message)).setText(
                    Html.fromHtml(getString(R.string.guide_gift_received, sharing.getSender().getName())));
        }
        StickerNoteEditText note = (StickerNoteEditText) findViewById(R.id.gift_note);
        note.setReadOnly();
        note.setText(sharing.getNote());
        note.setStickerItem(sharing.getNoteStickerId());
        Mix mix = sharing.getMix();
        if (mix != null) {
            ((TextView) findViewById(R.id.txt_mix_name)).setText(mix.getName());
            ImageLoader.getInstance().displayImage(mix.getCoverUrl(), (ImageView) findViewById(R.id.img_mix_cover));
        }
    }

    /** Takes the gift: the mix joins the user's mixes and its page opens. */
    private void take() {
        progress = new BeatProgressDialog(this);
        progress.setCancelable(false);
        progress.show();
        MixResolver.i(this).receiveMixGift(sharingId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override
            public void onSuccess(Object result) {
                dismissProgress();
                MixInfoActivity.Companion.start(MixReceivedActivity.this, (MixContent) result);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(Throwable e) {
                dismissProgress();
                Log.e(TAG, "receiveMixGift", e);
                BeatToastDialog.showError(R.string.toast_server_error);
                if (sharing == null) {
                    finish();
                } else {
                    bind(sharing);
                }
            }
        });
    }

    private void dismissProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }
}
