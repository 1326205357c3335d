/*
 * A two-page chat screen: page 0 holds the conversation list and page 1 holds the friend list used
 * to start a new chat. setCurrentPage keeps the toolbar title, its right-hand button, the title
 * text and the find-friend button matched to the pager page. onCreate, the search button, back
 * handling and the friend-click event all go through it. Event bus registration spans onStart to
 * onStop, while the Jiver connection spans onResume to onPause. A friend-click event opens the
 * conversation screen for the chosen user and sends the pager back to page 0.
 */
package com.valrelor.beat.chatting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.helpers.JiverChattingHelper;
import com.valrelor.beat.helpers.ga.GAHelper;
import com.valrelor.beat.helpers.ga.GAStateMachine;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.widgets.toolbar.TitleToolbar;
import com.dortarel.jia.Jiver;
import com.dortarel.jia.model.MessagingChannel;

import de.greenrobot.event.EventBus;

public class ChattingMainActivity extends BeatActivity {
    private ViewPager viewPager;
    private FragmentStatePagerAdapter fragmentStatePagerAdapter;
    private TitleToolbar titleToolbar;
    private View findFriendBtn;
    private TextView titleTv;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh analytics state is reset and moved into CHATTING, and a screen view is sent with
        // the value peekTransition gives for TERMINAL, all before the layout is inflated.
        gaState = new GAStateMachine();
        gaState.resetMachineState();
        gaState.transition(GAValue.STATE.CHATTING);
        GAHelper.getInstance().sendScreenView(gaState.peekTransition(GAValue.STATE.TERMINAL));


        setContentView(R.layout.activity_chatting_main);

        titleToolbar = (TitleToolbar) findViewById(R.id.title_toolbar);
        findFriendBtn = findViewById(R.id.activity_chatting_main_actionbar_right_find_friend);
        titleTv = (TextView) findViewById(R.id.activity_chatting_main_actionbar_title);
        viewPager = (ViewPager) findViewById(R.id.activity_chatting_main_viewpager);

        // The adapter builds a new fragment on every getItem call, because
        // FragmentStatePagerAdapter may destroy and rebuild its pages. getCount of 2 keeps
        // positions at 0 or 1, so the null branch is never reached.
        fragmentStatePagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Fragment fragment = null;
                if (0 == position) {
                    fragment = new ChattingConversationListFragment();
                } else if (1 == position) {
                    fragment = new ChattingFriendListFragment();
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        };
        viewPager.setAdapter(fragmentStatePagerAdapter);

        titleToolbar.setTitle(getString(R.string.conversation));
        titleToolbar.setBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleToolbar.replaceSearchButton(R.drawable.icon_friend_search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentPage(1);
            }
        });

        // Applies the page-0 toolbar state and selects the conversation list as the first page
        // shown.
        setCurrentPage(0);
    }

    /**
     * Every page change should go through here so the toolbar stays matched to the pager. A
     * pageNumber other than 0 or 1 leaves the toolbar unchanged but is still passed to
     * setCurrentItem.
     */
    final void setCurrentPage(int pageNumber) {
        if (pageNumber == 0) {
            titleToolbar.setTitle(getString(R.string.conversation));
            titleToolbar.replaceSearchButton(R.drawable.icon_friend_search, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentPage(1);
                }
            });
            titleTv.setText(getString(R.string.conversation));
            findFriendBtn.setVisibility(View.VISIBLE);
        } else if (1 == pageNumber) {
            titleToolbar.setTitle(getString(R.string.select_user_to_chat));
            // Passes no icon and no listener, so the friend page has no working search button.
            titleToolbar.replaceSearchButton(0, null);
            titleTv.setText(getString(R.string.select_user_to_chat));
            findFriendBtn.setVisibility(View.GONE);
        }

        viewPager.setCurrentItem(pageNumber);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means onEventMainThread only gets events
        // while the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume connects and registers a handler that asks the helper to check unread
        // messages whenever a messaging channel updates. The disconnect in onPause balances it.
        Jiver.connect();
        Jiver.registerNotificationHandler(new JiverChattingHelper.SimpleJiverNotificationHandler() {
            @Override
            public void onMessagingChannelUpdated(final MessagingChannel channel) {
                JiverChattingHelper.getInstance().checkUnreadMessage();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        Jiver.disconnect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition has to come after super.finish() so the closing animation
        // applies to this exit.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        // On the friend page, back returns to the conversation list and does not close the
        // activity.
        if (1 == viewPager.getCurrentItem()) {
            setCurrentPage(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * EventBus finds this method by its name and calls it on the main thread, so the IDE sees no
     * caller. Resetting to page 0 means returning from the chat shows the conversation list.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(Events.ChattingFriendClickEvent event) {
        ChattingConversationActivity.startChatActivity(this, event.getSelectedUserEncodedId());
        setCurrentPage(0);
    }
}
