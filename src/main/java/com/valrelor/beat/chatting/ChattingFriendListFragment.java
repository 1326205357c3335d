package com.valrelor.beat.chatting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.User;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.fragments.BeatFragment;
import com.valrelor.beat.helpers.JiverChattingHelper;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.widgets.ProfileImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Page 1 of ChattingMainActivity: the users the current user may message. A tap posts
 * ChattingFriendClickEvent, and the activity opens the chat.
 */
public class ChattingFriendListFragment extends BeatFragment {
    private final List<User> users = new ArrayList<User>();
    private FriendAdapter adapter;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chatting_friend_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        emptyView = view.findViewById(R.id.empty_view);
        adapter = new FriendAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                EventBus.getDefault().post(new Events.ChattingFriendClickEvent(users.get(position).getEncodedId()));
            }
        });
        loadUsers();
        return view;
    }

    private void loadUsers() {
        JiverChattingHelper.getInstance().updateMessagableUsersCache(new CompleteCallback<List<User>>() {
            @Override
            protected void onSuccess(List<User> result) {
                users.clear();
                if (result != null) {
                    users.addAll(result);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    private final class FriendAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public User getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chatting_friend, parent, false);
            User user = getItem(position);
            ((ProfileImageView) view.findViewById(R.id.profile_image)).setUser(new UserContent(user));
            ((TextView) view.findViewById(R.id.txt_name)).setText(user.getName());
            return view;
        }
    }
}
