/*
 * Shows a list of users in an adapter that filters by lower-cased user name, binding each row's
 * photo, name, optional description and follow button. The row layout is picked from the mode
 * given at construction, and rows are recycled through convertView, so each bind step resets state
 * a previous user may have left. The signed-in user passed in decides which row hides its follow
 * button. Follow-state events update the displayed users in place and then redraw the list.
 */
package com.valrelor.beat.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.widgets.BeatFollowButton;
import com.valrelor.beat.widgets.ProfileImageView;

import java.util.List;

public final class UserListAdapter extends FilteringAdapter<UserContent> {
    public UserContent getLoginUser() {
        return loginUser;
    }

    public UserContent loginUser;

	private LayoutInflater inflater;

    private int mode = TYPE_DEFAULT;
    public static final int TYPE_TRANSPARENT = 0;
    public static final int TYPE_FEATURED = 1;
    public static final int TYPE_DEFAULT = 2;

    /**
     * Maps each of the three TYPE_ constants to a row layout resource, filled in the four-argument
     * constructor.
     */
    private SparseArray<Integer> modes;

	public UserListAdapter(Context context, UserContent loginUser, List<UserContent> users) {
        this(context, loginUser, users, TYPE_DEFAULT);
	}

    public UserListAdapter(Context context, UserContent loginUser, List<UserContent> users, int mode) {
        super(context, users, new FilteringAdapter.StringGetter() {
            @Override
            public String getString(Object user) {
                // Filtering matches against the lower-cased name, so a user with a null name
                // throws here.
                return ((UserContent) user).getName().toLowerCase();
            }
        });
        inflater = LayoutInflater.from(context);
        this.loginUser = loginUser;
        this.mode = mode;

        modes = new SparseArray<Integer>(3);
        modes.append(TYPE_TRANSPARENT, R.layout.trans_user_list_item_view);
        modes.append(TYPE_FEATURED, R.layout.featured_user_list_tiem_view );
        modes.append(TYPE_DEFAULT, R.layout.user_list_item_view);

    }

	@Override
	public void addItems(List<UserContent> newUsers) {
		super.addItems(newUsers);
		// Redraws the list right after the base class takes the new users.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	if(null == convertView){
            // mode must be one of the three TYPE_ keys; any other value gets null here and throws
            // NullPointerException on unboxing.
            final int layout=modes.get(mode);
    		convertView = inflater.inflate(layout, parent, false);
    	}
    	UserContent user = getItem(position);

        ProfileImageView iv = (ProfileImageView)convertView.findViewById(R.id.profile_photo);
        iv.setUser(user);

        TextView tvName = (TextView)convertView.findViewById(R.id.name);
        tvName.setText(user.getName());
        TextView tvDescription = (TextView)convertView.findViewById(R.id.description);
        // Both branches set visibility because a recycled row may still carry the previous user's
        // state.
        if (TextUtils.isEmpty(user.getDescription())) {
            tvDescription.setVisibility(View.GONE);
        } else {
            tvDescription.setVisibility(View.VISIBLE);
            tvDescription.setText(user.getDescription());
        }

        LinearLayout click_shield = (LinearLayout)convertView.findViewById(R.id.click_shield);
        // The empty listener makes the shield clickable, so taps landing on it are consumed and do
        // nothing.
        click_shield.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        BeatFollowButton followButton = (BeatFollowButton)convertView.findViewById(R.id.btn_follow);
        // The signed-in user's own row gets no follow button; loginUser and every user id must be
        // non-null.
        if (!user.getUserId().equals(loginUser.getUserId())) {
            followButton.setTargetUser(user);
            followButton.setVisibility(View.VISIBLE);
        } else {
            followButton.setVisibility(View.GONE);
        }

        return convertView;
	}

    public void notifyFollowingStateChanged(Events.UserFollowingStatusEvent followingStatus) {
        for (UserContent user: displayed) {
            if (user.getUserId().equals(followingStatus.getFolloweeId())) {
                // Following maps to 2 and not following to 1; only users in the displayed list
                // change, and one redraw follows the loop.
                user.setFollowedByMe(followingStatus.isFollowing() ? 2 : 1);
            }
        }
        notifyDataSetChanged();
    }
}
