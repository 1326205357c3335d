package com.valrelor.beat.chatting;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.fragments.BeatFragment;
import com.valrelor.beat.helpers.JiverChattingHelper;
import com.dortarel.jia.Jiver;
import com.dortarel.jia.MessagingChannelListQuery;
import com.dortarel.jia.model.MessagingChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Page 0 of ChattingMainActivity: the user's chat channels, each named after the other member.
 * A tap opens the conversation with that member.
 */
public class ChattingConversationListFragment extends BeatFragment {
    private static final String TAG = "beat.chatting";

    private final List<MessagingChannel> channels = new ArrayList<MessagingChannel>();
    private ChannelAdapter adapter;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chatting_conversation_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        emptyView = view.findViewById(R.id.empty_view);
        adapter = new ChannelAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                MessagingChannel.Member other = otherMember(channels.get(position));
                if (other != null && getActivity() != null) {
                    ChattingConversationActivity.startChatActivity(getActivity(), other.getId());
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadChannels();
    }

    private void loadChannels() {
        final MessagingChannelListQuery query = Jiver.queryMessagingChannelList();
        final List<MessagingChannel> loaded = new ArrayList<MessagingChannel>();
        query.next(new MessagingChannelListQuery.MessagingChannelListQueryResult() {
            @Override
            public void onResult(List<MessagingChannel> result) {
                if (result != null) {
                    loaded.addAll(result);
                }
                if (query.hasNext()) {
                    query.next(this);
                    return;
                }
                channels.clear();
                channels.addAll(loaded);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(channels.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onError(int errorCode) {
                Log.e(TAG, "messaging channel list error " + errorCode);
            }
        });
    }

    /** The member of a one-to-one channel who is not the current user. */
    static MessagingChannel.Member otherMember(MessagingChannel channel) {
        for (MessagingChannel.Member member : channel.getMembers()) {
            if (!JiverChattingHelper.getInstance().isMyMessage(member.getId())) {
                return member;
            }
        }
        return null;
    }

    private final class ChannelAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public MessagingChannel getItem(int position) {
            return channels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chatting_conversation, parent, false);
            MessagingChannel.Member other = otherMember(getItem(position));
            ((TextView) view.findViewById(R.id.txt_name)).setText(other != null ? other.getName() : "");
            return view;
        }
    }
}
