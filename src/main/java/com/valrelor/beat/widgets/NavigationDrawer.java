/*
 * Wraps an activity's existing screen in a drawer layout with a left-side menu. setNavigationView
 * moves the activity's first content view into a full-size content frame and adds a menu frame
 * holding the given view. It then connects an ActionBarDrawerToggle to the action bar. It must run
 * before onConfigurationChanged, which uses that toggle.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valrelor.beat.R;
import com.valrelor.beat.utils.BeatUtil;

public class NavigationDrawer extends DrawerLayout {
	private ActionBarDrawerToggle drawerToggle;
	private FrameLayout menuLayout;
	private FrameLayout contentLayout;
	/**
	 * When bit 1 is set, the decor view is used as the root and the top padding is 25 dp. When the
	 * bit is clear, the content view is used and the padding comes from actionbar_compat_height.
	 */
	private int styles = 0;
	
    public NavigationDrawer(Context context) {
        this (context, 0);
	}
    private NavigationDrawer(Context context, int styles) {
        super(context);
        this.styles = 0;
	}
	public void setNavigationView(FragmentActivity inActivity, View navigationView) {
		contentLayout = new FrameLayout(getContext());
		FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentLayout.setLayoutParams(contentParams);
		TypedArray array = inActivity.getTheme().obtainStyledAttributes(new int[] {
				android.R.attr.windowBackground
		});
		// Resolves to 0 when the theme defines no window background.
		int windowBackground = array.getResourceId(0, 0);
		array.recycle();
		
		final ViewGroup rootView;
		final View rootScreen;
		if ((styles & 1) == 1) {
			rootView = (ViewGroup) inActivity.getWindow().getDecorView();
			rootScreen = rootView.getChildAt(0);
			rootScreen.setBackgroundResource(windowBackground);
		} else {
			rootView = (ViewGroup) inActivity.findViewById(android.R.id.content);
			rootScreen = rootView.getChildAt(0);
			if (rootScreen.getBackground() == null) {
				rootScreen.setBackgroundResource(windowBackground);
			}
		}
		// A view can have only one parent, so it must leave rootView before contentLayout can take
		// it.
		rootView.removeView(rootScreen);
		rootView.addView(this);
		contentLayout.addView(rootScreen);
		addView(contentLayout);
		
		setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		ViewGroup decorView = (ViewGroup) inActivity.getWindow().getDecorView();
		Rect rectRoot = new Rect();
		decorView.getWindowVisibleDisplayFrame(rectRoot);
		// Uses 80% of the visible window width; for example, 1080 px gives 864.
		int menuWidth = Math.round((rectRoot.right - rectRoot.left) * 0.8f);
		menuLayout = new FrameLayout(getContext());
		DrawerLayout.LayoutParams actionBarParams = new DrawerLayout.LayoutParams(menuWidth, LayoutParams.MATCH_PARENT, Gravity.START);
		menuLayout.setLayoutParams(actionBarParams);
		
		int padding;
		if ((styles & 1) == 1) {
			final float scale = inActivity.getResources().getDisplayMetrics().density;
			padding = Math.round(25 * scale);
		} else {
			padding = getResources().getDimensionPixelSize(R.dimen.actionbar_compat_height);
		}
		menuLayout.setPadding(0, padding, 0, 0);
		menuLayout.setBackgroundColor(Color.rgb(0,0,0));
		menuLayout.addView(navigationView);
		// Returning true consumes every touch on the menu, so taps on its empty areas do not reach
		// the content underneath.
		menuLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});
		addView(menuLayout);
		
		if (inActivity.getActionBar() != null) {
			inActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
			if (BeatUtil.isIceCreamSandwichCompatibility()) {
				inActivity.getActionBar().setHomeButtonEnabled(true);
			}
		}
		
		// The empty subclass keeps the toggle's default behaviour, and a transparent colour is
		// passed as the drawer image.
		drawerToggle = new ActionBarDrawerToggle(inActivity, this, android.R.color.transparent,
				R.string.sidebar_open, R.string.sidebar_close) {
		};
		setDrawerListener(drawerToggle);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
			// Forwards the change to the toggle so it can update, for example after rotation;
			// drawerToggle is null until setNavigationView has run.
			drawerToggle.onConfigurationChanged(newConfig);
	}
}
