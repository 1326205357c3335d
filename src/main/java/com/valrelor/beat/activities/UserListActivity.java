/*
 * Shows a titled list of users passed in by the caller, and opens a user's booth when a row is
 * tapped. The start method packs the title, the logged-in user and the list into Intent extras,
 * and onCreate reads them back under the same keys. While the activity exists it listens on the
 * default EventBus for follow and block changes and updates the adapter from them.
 */
package com.valrelor.beat.activities;

import de.greenrobot.event.EventBus;


import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.adapters.UserListAdapter;
import com.valrelor.beat.booth.BoothActivity;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.widgets.toolbar.TitleToolbar;

import java.util.ArrayList;
import java.util.List;

public class UserListActivity extends BeatActivity {

    private UserListAdapter adapter;
    private TitleToolbar titleToolbar;
    private ListView userListView;
    private UserContent loginUser;
    private List<UserContent> users;
    private String title;

    /**
     * A null activity makes this a no-op. The users argument is cast to ArrayList, so a caller
     * passing another List type gets a ClassCastException.
     */
    public static void start(Activity activity, int titleStringResourceId, UserContent loginUser, List<UserContent> users) {
        if (activity != null) {
            String title = activity.getString(titleStringResourceId);
            Intent intent = new Intent(activity, UserListActivity.class);
            intent.putExtra("title", title);
            // The cast picks the Parcelable overload of putExtra, which getParcelableExtra in
            // onCreate expects.
            intent.putExtra("login_user", (Parcelable) loginUser);
            intent.putParcelableArrayListExtra("users", (ArrayList<UserContent>) users);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        // Registers here and unregisters in onDestroy, so event callbacks arrive only while the
        // activity exists.
        EventBus.getDefault().register(this);
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        loginUser = intent.getParcelableExtra("login_user");
        users = intent.getParcelableArrayListExtra("users");
        titleToolbar = (TitleToolbar) findViewById(R.id.title_toolbar);
        userListView = (ListView) findViewById(R.id.user_list);

        titleToolbar.setTitle(title);
        adapter = new UserListAdapter(UserListActivity.this, loginUser, users, 0);
        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Looks up the tapped row through the adapter and opens that user's booth.
                BoothActivity.start(UserListActivity.this, adapter.getItem(position).getUserId());
            }
        });
        userListView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Methods named onEventMainThread are delivered by greenrobot EventBus on the UI thread, so
     * touching the adapter here is done on that thread. Only follow changes made by the logged-in
     * user are passed on.
     */
    public void onEventMainThread(Events.UserFollowingStatusEvent event){
        if (adapter != null && adapter.loginUser != null) {
            if (event.getFollowerId().equals(adapter.loginUser.getUserId())) {
                adapter.notifyFollowingStateChanged(event);
            }
        }
    }
    
    public void onEventMainThread(Events.BlockStateChangedEvent event) {
        if (adapter != null && adapter.loginUser != null) {
            // Only mode 1 removes a user. The removal stops at the first id match, and breaking
            // right away also avoids changing the list while the loop keeps iterating it.
            if (event.getMode() == 1) {
                for (UserContent u : users) {
                    if (u.getUserId().equals(event.getUserId())) {
                        users.remove(u);
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }
}
