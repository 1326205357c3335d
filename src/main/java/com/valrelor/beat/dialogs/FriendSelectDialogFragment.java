package com.valrelor.beat.dialogs;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.ProfileImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks friends (the users the current user follows). With multiple choice, rows toggle and the
 * done button hands over the picked ids; otherwise a tap picks one friend. Ids given at creation
 * start checked. The mode and the checked ids outlive a recreation, after which the choice goes to
 * the parent fragment when it listens.
 */
public class FriendSelectDialogFragment extends BeatDialogFragment {

    private boolean multipleChoice;
    private boolean withDoneButton;
    private final ArrayList<String> selectedIds = new ArrayList<String>();
    private OnChooseListener listener;
    private final List<UserContent> friends = new ArrayList<UserContent>();
    private FriendsAdapter adapter;

    public FriendSelectDialogFragment() {
        this(false, false, null, null);
    }

    public FriendSelectDialogFragment(boolean multipleChoice, boolean withDoneButton, List<String> selectedIds, OnChooseListener listener) {
        this.multipleChoice = multipleChoice;
        this.withDoneButton = withDoneButton;
        if (selectedIds != null) {
            this.selectedIds.addAll(selectedIds);
        }
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.BlackToolbarTheme);
        if (savedInstanceState != null) {
            multipleChoice = savedInstanceState.getBoolean("multipleChoice");
            withDoneButton = savedInstanceState.getBoolean("withDoneButton");
            selectedIds.addAll(savedInstanceState.getStringArrayList("selectedIds"));
        }
        if (listener == null && getParentFragment() instanceof OnChooseListener) {
            listener = (OnChooseListener) getParentFragment();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("multipleChoice", multipleChoice);
        outState.putBoolean("withDoneButton", withDoneButton);
        outState.putStringArrayList("selectedIds", selectedIds);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_friend_select, container, false);
        ListView listView = (ListView) view.findViewById(R.id.list_friends);
        adapter = new FriendsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String userId = friends.get(position).getUserId();
                if (!multipleChoice) {
                    selectedIds.clear();
                    selectedIds.add(userId);
                    choose();
                    return;
                }
                if (!selectedIds.remove(userId)) {
                    selectedIds.add(userId);
                }
                adapter.notifyDataSetChanged();
            }
        });
        View btnDone = view.findViewById(R.id.btn_done);
        btnDone.setVisibility(withDoneButton ? View.VISIBLE : View.GONE);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose();
            }
        });
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        UserContent me = UserResolver.i(getActivity()).getCurrentUser();
        if (me != null) {
            UserResolver.i(getActivity()).getFollowings(me.getUserId(), null, true, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                @Override
                @SuppressWarnings("unchecked")
                public void onSuccess(Object result) {
                    friends.clear();
                    if (result != null && ((Pair) result).second != null) {
                        friends.addAll((List<UserContent>) ((Pair) result).second);
                    }
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onError(Throwable e) {
                    BeatToastDialog.showError(R.string.fail_search_friends);
                }
            });
        }
        return view;
    }

    void choose() {
        dismiss();
        if (listener != null) {
            listener.onChoose(new ArrayList<String>(selectedIds));
        }
    }

    private final class FriendsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return friends.size();
        }

        @Override
        public UserContent getItem(int position) {
            return friends.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_select_item, parent, false);
            UserContent user = getItem(position);
            ((ProfileImageView) view.findViewById(R.id.profile_photo)).setUser(user);
            ((TextView) view.findViewById(R.id.txt_username)).setText(user.getName());
            CheckBox check = (CheckBox) view.findViewById(R.id.cbx_selected);
            check.setVisibility(multipleChoice ? View.VISIBLE : View.GONE);
            check.setChecked(selectedIds.contains(user.getUserId()));
            return view;
        }
    }

    public interface OnChooseListener {
        void onChoose(List<String> selectedUserIds);
    }
}
