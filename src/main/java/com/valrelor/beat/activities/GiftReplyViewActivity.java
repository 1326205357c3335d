/*
 * Shows a read-only gift reply: the sender's photo, a guide line with the sender's name, and the
 * reply note with its sticker. getIntent packs the sender, note and sticker id as extras, and
 * onCreate reads them back under the same keys.
 */
package com.valrelor.beat.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.api.model.User;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.widgets.ProfileImageView;
import com.valrelor.beat.widgets.StickerNoteEditText;

public class GiftReplyViewActivity extends BeatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getActionBar() != null) getActionBar().hide();
        setContentView(R.layout.activity_gift_reply_view);

        Intent intent = getIntent();
        final User sender = intent.getParcelableExtra("sender");
        String note = intent.getStringExtra("note");
        // A missing sticker id reads as 0.
        int noteStickerId = intent.getIntExtra("noteStickerId", 0);

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ProfileImageView senderProfilePhoto = (ProfileImageView) findViewById(R.id.sender_profile_photo);
        senderProfilePhoto.setUser(new UserContent(sender));

        TextView guideMessage = (TextView) findViewById(R.id.guide_message);
        // The string resource is formatted with the sender's name and then parsed as HTML, so
        // markup in the resource renders as styled text.
        guideMessage.setText(Html.fromHtml(getString(R.string.guide_gift_replied, sender.getName())));

        StickerNoteEditText giftReply = (StickerNoteEditText) findViewById(R.id.gift_reply);
        giftReply.setReadOnly();
        giftReply.setText(note);
        giftReply.setStickerItem(noteStickerId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The sender is put as a Parcelable so that onCreate can read it back with getParcelableExtra
     * under the "sender" key.
     */
    public static Intent getIntent(Context context, User sender, String note, int noteStickerId) {
        Intent intent = new Intent(context, GiftReplyViewActivity.class);
        intent.putExtra("sender", (Parcelable) sender);
        intent.putExtra("note", note);
        intent.putExtra("noteStickerId", noteStickerId);
        return intent;
    }

    /**
     * Launches the Intent built by getIntent from the given context.
     */
    public static void start(Context context, User sender, String note, int noteStickerId) {
        context.startActivity(getIntent(context, sender, note, noteStickerId));
    }
}
