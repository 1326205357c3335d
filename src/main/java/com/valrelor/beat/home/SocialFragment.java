/*
 * Hosts a two-tab pager: a friends-activity fragment at position 0 and NewsFragment at 1, with the
 * tab views, the underline indicator and the pager kept in step by selectPage. Tab clicks and the
 * initial page from the "fragment" argument both go through selectPage. Each page selection resets
 * gaState to that page's state and sends a screen view. tabs must be built before the pager
 * adapter is set, since getCount reads its length.
 */
package com.valrelor.beat.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.R;
import com.valrelor.beat.fragments.BeatFragment;
import com.valrelor.beat.helpers.ga.GAHelper;
import com.valrelor.beat.helpers.ga.GAStateMachine;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.widgets.UnswipeableViewPager;
import com.valrelor.beat.widgets.toolbar.UnderlineTabIndicator;

public final class SocialFragment extends BeatFragment {
	private SocialPagerAdapter pagerAdapter;
	private UnswipeableViewPager viewPager;
	private View content;
	private View[] tabs;
	/**
	 * Page shown first, taken from the "fragment" argument; 0 when absent.
	 */
	private int initialPage = 0;

    private UnderlineTabIndicator tabIndicator;

    public static SocialFragment newInstance() {
        return new SocialFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    gaState = new GAStateMachine();

		if (getArguments() != null && getArguments().containsKey("fragment")) {
			initialPage = getArguments().getInt("fragment");
		}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        content = inflater.inflate(R.layout.fragment_social, container, false);
        tabIndicator = (UnderlineTabIndicator) content.findViewById(R.id.tab_indicator);
	    viewPager = (UnswipeableViewPager) content.findViewById(R.id.social_pager);
	    // Each tab's tag must hold its page index as text, because the click handler and
	    // selectPage parse it as an int; the array length sets both the indicator's tab count and
	    // the pager's page count.
	    tabs = new View[]{ content.findViewById(R.id.news_tab_0), content.findViewById(R.id.news_tab_1) };
	    tabIndicator.setTabsCount(tabs.length);
	    pagerAdapter = new SocialPagerAdapter(getChildFragmentManager());

        viewPager.setAdapter(pagerAdapter);
	    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		    @Override
		    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		    }

		    @Override
		    public void onPageSelected(int position) {
			    // Any position other than 0 or 1 leaves gaState unchanged, but a screen view is
			    // still sent.
			    switch (position) {
				    case 0:
					    gaState.resetMachineState();
					    gaState.transition(GAValue.STATE.FRIENDS);
					    break;
				    case 1:
					    gaState.resetMachineState();
					    gaState.transition(GAValue.STATE.NEWS);
					    break;
			    }
			    GAHelper.getInstance().sendScreenView(gaState.peekTransition(GAValue.STATE.TERMINAL));
		    }

		    @Override
		    public void onPageScrollStateChanged(int state) {

		    }
	    });
	    for (View v : tabs) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tag that is not an integer string makes parseInt throw
                    // NumberFormatException.
                    int p = Integer.parseInt(v.getTag().toString());
                    selectPage(p);
                }
            });
        }

	    // default page selection
	    if (tabs != null && tabs.length > initialPage) {
		    gaState.resetMachineState();
		    gaState.transition(initialPage == 0 ? GAValue.STATE.FRIENDS : GAValue.STATE.NEWS);
		    // Page 0 needs an explicit send because setCurrentItem to the page the pager is
		    // already on does not fire onPageSelected; for page 1 the listener sends it.
		    if (initialPage == 0) {
			    GAHelper.getInstance().sendScreenView(gaState.peekTransition(GAValue.STATE.TERMINAL));
		    }
			selectPage(initialPage);
		}

        return content;
    }

    /**
     * Moves the indicator, animates the pager to the page and marks only the tab whose tag equals
     * position as selected.
     */
    public void selectPage(int position) {
        tabIndicator.setCurrentTab(position);
        viewPager.setCurrentItem(position, true);

        // update menu state
        for (View tab : tabs) {
            int pos = Integer.parseInt(tab.getTag().toString());
            tab.setSelected((position == pos));
        }
    }

    final class SocialPagerAdapter extends FragmentPagerAdapter {

        /**
         * Cached so getItem creates each page fragment at most once per adapter instance.
         */
        private Fragment friendsActivityFragment;
        private Fragment newsFragment;

        public SocialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    if (friendsActivityFragment == null)
                        friendsActivityFragment = FriendsActivityFragment.newInstance();
                    return friendsActivityFragment;
                case 1:
                    if (newsFragment == null)
                        newsFragment = NewsFragment.newInstance();
                    return newsFragment;
            }
            // Positions other than 0 and 1 have no fragment.
            return null;
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

    }

}
