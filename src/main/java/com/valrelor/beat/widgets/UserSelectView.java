/*
 * Shows one user (picture, name, description) as a list row that can be checked, so a list view in
 * choice mode can drive it through the Checkable methods. The check state is kept in a field and
 * drawn by showing or hiding a check mark and by swapping between an orange background and the
 * theme's selectable background, whose resource id is resolved once at construction. Child views
 * are looked up after inflation, and setUser fills whichever of them were found.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.provider.contents.UserContent;

public class UserSelectView extends LinearLayout implements Checkable {
    private UserContent user;
    private boolean checked = false;
    private ProfileImageView profileIV = (ProfileImageView) findViewById(R.id.profile_photo);
    private TextView userName = (TextView) findViewById(R.id.name);
    private TextView userDescription = (TextView) findViewById(R.id.description);
    private View circleCheck = findViewById(R.id.circle_check);
    private int selectedBackgroundResourceId;

    public UserSelectView(Context context) {
        this(context, null, 0);
    }

    public UserSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedValue value = new TypedValue();
        // With reference resolution on, the attribute resolves to a drawable resource id, which is
        // kept so that unchecking can restore the theme's selectable background.
        getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, value, true);
        selectedBackgroundResourceId = value.resourceId;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children declared in the layout exist only once inflation finishes, so the references
        // are taken here.
        profileIV = (ProfileImageView) findViewById(R.id.profile_photo);
        userName = (TextView) findViewById(R.id.name);
        userDescription = (TextView) findViewById(R.id.description);
        circleCheck = findViewById(R.id.circle_check);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Checked rows get the check mark and a solid orange background, which replaces the
        // selectable background until setChecked(false) puts it back.
        if (this.checked) {
            circleCheck.setVisibility(VISIBLE);
            setBackgroundColor(getResources().getColor(R.color.beat_ten_orange));
        } else {
            circleCheck.setVisibility(GONE);
            setBackgroundResource(selectedBackgroundResourceId);
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    public void setUser(UserContent user) {
        this.user = user;
        if (profileIV != null) {
            profileIV.setUser(user);
            profileIV.setEnableDetailView(false);
        }
        if (userName != null)
            userName.setText(user.getName());
        if (userDescription != null)
            userDescription.setText(user.getDescription());
    }

    public final UserContent getUser() {
        return user;
    }

    public final ProfileImageView getProfileImageView() {
        return profileIV;
    }
}
