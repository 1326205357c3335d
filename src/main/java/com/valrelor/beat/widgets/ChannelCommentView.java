/*
 * Draws one channel comment as a chat balloon with its elapsed time, and optionally the author's
 * name and profile image. The constructor inflates nothing. setChannelComment inflates the item
 * layout, binds its views and lays the balloon out by type. setUser needs those views and the
 * stored comment, so it must come after setChannelComment.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioChannelComment;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.utils.TimeUtil;

public class ChannelCommentView extends LinearLayout {

    private Context context;
    private int type;

    public RadioChannelComment comment;

    private ProfileImageView ivProfile;
    private TextView txtUsername;
    private TextView txtBody;
    private TextView txtCreatedAt;

    public ChannelCommentView(Context context) {
        this(context, null);
    }

    public ChannelCommentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChannelCommentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public void setChannelComment(int type, RadioChannelComment comment) {
        this.comment = comment;
        this.type = type;

        View v = LayoutInflater.from(context).inflate(R.layout.channel_comment_item, this, true);

        View viewContainer = v.findViewById(R.id.channel_comment_item_container);
        View textContainer = v.findViewById(R.id.channel_comment_item_text_container);
        ivProfile = (ProfileImageView)v.findViewById(R.id.iv_profile);
        txtUsername = (TextView)v.findViewById(R.id.txt_username);
        txtBody = (TextView)v.findViewById(R.id.txt_body);
        txtCreatedAt = (TextView)v.findViewById(R.id.txt_created_at);

        // Type 0 uses the right-hand yellow balloon, hides the profile image and username, and
        // right-aligns the container. Any other type keeps them and uses the left balloon.
        if(type == 0) {
            txtBody.setBackgroundResource(R.drawable.balloon_chatting_right_y);
            ivProfile.setVisibility(GONE);
            txtUsername.setVisibility(GONE);

            textContainer.bringToFront();

            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)viewContainer.getLayoutParams();
            p.gravity = Gravity.RIGHT;
            viewContainer.setLayoutParams(p);
            viewContainer.requestLayout();
        } else {
            txtBody.setBackgroundResource(R.drawable.balloon_chatting_left);
        }

        // The width is divided before multiplying. A 1080-pixel display gives 216 * 3 = 648, and a
        // 1079-pixel one gives 215 * 3 = 645.
        int maxWidth = (ScreenUtil.getDisplaySize().x / 5) * 3;
        txtBody.setMaxWidth(maxWidth);

        txtBody.setText(comment.getBody());
        txtCreatedAt.setText(TimeUtil.elapsedTimeString(comment.getCreatedAt()));
    }

    /**
     * A null user clears the name and passes null to the profile view. A non-null user is also
     * stored on the comment.
     */
    public void setUser(UserContent user) {
        if(user == null) {
            txtUsername.setText("");
            ivProfile.setUser(null);
        } else {
            comment.setUser(user);
            txtUsername.setText(user.getName());
            ivProfile.setUser(user);
        }
    }
}
