/*
 * Base for the booth's list pages: it keeps the page index, the booth owner and the signed-in
 * user, and holds the ScrollTabHolder that subclasses forward list scrolls to. onCreate fills
 * these from the arguments built by makeArguments and sends one analytics screen view for the
 * state the subclass names in getGAState, so getGAState must not rely on fields set later.
 * getListPlaceholder builds the header row that the list pages put at list position 0.
 */
package com.valrelor.beat.booth.item;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.booth.parallax.ScrollTabHolder;
import com.valrelor.beat.fragments.BeatFragment;
import com.valrelor.beat.helpers.ga.GAHelper;
import com.valrelor.beat.helpers.ga.GAStateMachine;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.utils.ScreenUtil;

public abstract class BoothItemFragment extends BeatFragment implements ScrollTabHolder {
    protected int pagePosition;
    protected BeatActivity activity;
    private GAStateMachine gaState;
    protected ScrollTabHolder scrollTabHolder;
    protected UserContent owner;
    protected UserContent currentUser;

    public final void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
        this.scrollTabHolder = scrollTabHolder;
    }

    protected static Bundle makeArguments(int position, UserContent owner) {
        Bundle bundle = new Bundle();
        bundle.putInt("page_position", position);
        bundle.putParcelable("owner", owner);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getActivity();

        currentUser = UserResolver.create(context).getCurrentUser();

        gaState = new GAStateMachine();

        activity = (BeatActivity) getActivity();

        Bundle args = getArguments();
        // Without arguments, pagePosition stays 0 and owner stays null.
        if (args != null) {
            pagePosition = args.getInt("page_position", 0);
            owner = args.getParcelable("owner");
        }

        GAHelper.getInstance().sendScreenView(gaState.peekTransition(getGAState()));
    }

    protected abstract GAValue.STATE getGAState();

    /**
     * The header is as tall as the screen is wide, or 0.625 of the screen height when width/height
     * is 0.7 or more, plus the tab bar height. For 1080x1920 the ratio is 0.5625, giving 1080; for
     * 1920x1080 it is about 1.78, giving 675.
     */
    public final View getListPlaceholder(LayoutInflater inflater, ViewGroup parent) {
        Point deviceSize = ScreenUtil.getDisplaySize();
        float width = deviceSize.x;
        float height = deviceSize.y;
        float ratio = width / height;
        int contentsHeight = (int) width;
        if (ratio >= 0.7F) {
            contentsHeight = (int) (0.625F * height);
        }
        View view = inflater.inflate(R.layout.booth_header_placeholder, parent, false);
        AbsListView.LayoutParams param = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentsHeight + getResources().getDimensionPixelSize(R.dimen.new_booth_tab_height));
        view.setLayoutParams(param);
        return view;
    }

    /**
     * Does nothing here; the list pages in this package override it to place their first row below
     * the header.
     */
    @Override
    public void adjustScroll(int scrollHeight) {

    }

    @Override
    public final void onListViewScroll(AbsListView view, int position) {

    }

    @Override
    public void onPageChanged() {

    }
}
