package com.valrelor.beat.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Dialog-style screen that a push opens over whatever runs. Type 1: a friend invites the user
 * to listen to a mix together (sync play); "join" opens SyncPlayActivity on the channel.
 */
public class NotiDialogActivity extends Activity {
    public static final int TYPE_SYNC_PLAY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_noti_dialog);

        Bundle extras = getIntent().getExtras();
        if (extras == null || extras.getInt("type") != TYPE_SYNC_PLAY) {
            finish();
            return;
        }
        final String channelId = extras.getString("channel_id");
        String senderName = extras.getString("sender_name");
        String mixName = extras.getString("mix_name");
        String mixCover = extras.getString("mix_cover");
        String tracksCount = extras.getString("tracks_count");

        ((TextView) findViewById(R.id.txt_message)).setText(getString(R.string.notify_request_sync_play, senderName, mixName));
        ((TextView) findViewById(R.id.txt_mix_name)).setText(mixName);
        TextView txtTracksCount = (TextView) findViewById(R.id.txt_tracks_count);
        if (TextUtils.isEmpty(tracksCount)) {
            txtTracksCount.setVisibility(View.GONE);
        } else {
            txtTracksCount.setText(tracksCount);
        }
        if (!TextUtils.isEmpty(mixCover)) {
            ImageLoader.getInstance().displayImage(mixCover, (ImageView) findViewById(R.id.img_mix_cover));
        }

        findViewById(R.id.btn_join).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SyncPlayActivity.createIntent(NotiDialogActivity.this, channelId));
                finish();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
