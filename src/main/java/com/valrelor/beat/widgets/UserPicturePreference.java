/*
 * Supplies a settings preference row whose view is a custom layout showing the signed-in user's
 * picture in a circular image view, filled in when the row's view is created.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.R;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UserPicturePreference extends Preference {
    public CircleImageView pictureView;
    public UserContent currentUser;
    private View view;

    public UserPicturePreference(Context context) {
        this(context, null);
    }

    public UserPicturePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserPicturePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The default preference view built by the superclass is discarded; only the custom layout
        // inflated below is returned.
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.user_picture_preference, parent, false);
        pictureView = (CircleImageView) view.findViewById(R.id.current_user_picture);
        // The current user is read again each time the row's view is created; when none is found,
        // the picture keeps whatever the layout sets.
        currentUser = UserResolver.create(getContext()).getCurrentUser();
        if (currentUser != null) {
            ImageLoader.getInstance().displayImage(currentUser.getPictureUrl(), pictureView);
        }
        return view;
    }
}
