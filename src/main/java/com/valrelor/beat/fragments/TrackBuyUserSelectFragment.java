/*
 * Shows the login user's followings as a searchable list where friends can be checked, and reports
 * the current selection to a listener. The purchase context and the login user come from the
 * hosting SendActivity in onAttach and again in onCreate. onResume loads the followings; when the
 * context's mode is 2, its gift method is not "voucher" and it has a context id, it also loads the
 * mix so the mix creator can be left out before the adapter is built. Each row click toggles the
 * row and keeps selectedUsers in step by user id. Each toggle, and each resume, passes the whole
 * list to onSelectListener.
 */
package com.valrelor.beat.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.SendActivity;
import com.valrelor.beat.adapters.FilteringAdapter;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.UserSelectView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 친구 선택 탭
 */
public final class TrackBuyUserSelectFragment extends BeatFragment {
    protected ListView listView;
    protected EditText searchField;
    protected ProgressBar progressBar;
    protected FriendsListAdapter adapter;
    /**
     * Shared with SendActivity and read for the login user, the mode, the gift method and the
     * context id.
     */
    SendActivity.TrackBuyContext buyContext;
    private UserContent loginUser;
    /**
     * Checked friends, matched by user id rather than by object identity. The list is created in
     * onCreate, so the selection starts empty each time the fragment is created.
     */
    private List<UserContent> selectedUsers;
    /**
     * Gets the same list object on every call, not a copy, so later clicks change the list it
     * already holds.
     */
    public OnSelectListener onSelectListener;

    public interface OnSelectListener {
        void onSelect(List<UserContent> selectedUsers);
    }

    @Override
    public final void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);
        selectedUsers = new ArrayList<UserContent>();
        if(getActivity() != null) {
            buyContext = ((SendActivity)getActivity()).getBuyContext();
        }
        if(buyContext != null){
            loginUser = buyContext.loginUser;
        }
    }

    /**
     * Android calls onAttach before onCreate, so the context and login user are normally set here
     * first. The instanceof check skips hosts that are not a SendActivity.
     */
    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SendActivity) {
            buyContext = ((SendActivity)activity).getBuyContext();
            if(buyContext != null){
                loginUser = buyContext.loginUser;
            }
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // 초기화
        final View view = inflater.inflate(R.layout.fragment_track_buy_user_select, container, false);
        searchField = (EditText) view.findViewById(R.id.search_field);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        listView = (ListView) view.findViewById(R.id.track_buy_list_view);

        // Keeps a named reference to this fragment for use inside the anonymous click listener.
        final TrackBuyUserSelectFragment fragment = this;

        // 리스트 아이템 클릭
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Rows come from FriendsListAdapter.getView, which always returns a
                // UserSelectView.
                final UserSelectView userView = (UserSelectView) view;

                // 선택 토글
                userView.toggle();
                // The state after the toggle decides the action. A checked row is added only if
                // its id is not already selected, so the list holds no duplicates.
                if (userView.isChecked()) {
                    if (! fragment.containsUser(userView.getUser())) {
                        selectedUsers.add(userView.getUser());
                    }
                } else {
                    if (fragment.containsUser(userView.getUser())) {
                        // Removes through the iterator so the list can shrink during the loop, and
                        // removes every entry with a matching id.
                        for (final Iterator<UserContent> iter = selectedUsers.iterator(); iter.hasNext();) {
                            if (iter.next().getUserId().equals(userView.getUser().getUserId())) {
                                iter.remove();
                            }
                        }
                    }
                }
                updateSelectedState();
            }
        });

        // 검색
        searchField.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // The adapter stays null until the followings arrive, so text typed before then
            // filters nothing until the next edit.
            @Override public void afterTextChanged(Editable s) {
                if (adapter != null) {
                    adapter.getFilter().filter(s.toString());
                }
            }
        });

        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Runs on every resume, so the list is fetched again and the adapter is replaced each
        // time.
        UserResolver.i(getActivity())
            .getFollowings(loginUser.getUserId(), null, true, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                @Override
                public void onSuccess(final Object result) {
                    // The handler returns a Pair, and the followings list is its second element.
                    final List<UserContent> followings = (List<UserContent>) ((Pair) result).second;
                    // Only in this case is the mix fetched. In every other case the list is shown
                    // at once without any user removed.
                    if (buyContext.mode == 2 &&
                            !"voucher".equals(buyContext.giftMethod) && buyContext.contextId != null) {
                        MixResolver.i(getActivity())
                                .getMix(buyContext.contextId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                            @Override
                            public void onSuccess(Object result) {
                                searchField.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                setupAdapter(followings, (MixContent) result);
                            }

                            // If the mix cannot be loaded, the full followings list is still
                            // shown, and the creator is not removed.
                            @Override
                            public void onError(Throwable error) {
                                searchField.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                setupAdapter(followings, null);
                            }
                        });
                    } else {
                        searchField.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        setupAdapter(followings, null);
                    }
                }

                // On failure only the spinner is hidden, and no adapter is set, so the list stays
                // empty.
                @Override
                public void onError(final Throwable error) {
                    error.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                }
            });
        // Runs at once, before either request returns, so the listener gets the selection that
        // survived from earlier.
        updateSelectedState();

    }

    private void updateSelectedState() {
        if (onSelectListener != null) {
            onSelectListener.onSelect(selectedUsers);
        }
    }

    /**
     * Changes the passed list in place. For example, followings [A, B, C] with a mix created by B
     * become [A, C]. The activity check skips building the adapter when the result arrives after
     * the fragment has left its activity.
     */
    void setupAdapter(List<UserContent> followings, MixContent mix) {
        if (mix != null) {
            for (Iterator<UserContent> iter = followings.iterator(); iter.hasNext();) {
                final UserContent user = iter.next();
                if (user.getUserId().equals(mix.getCreatedBy())) {
                    iter.remove();
                }
            }
        }
        final Activity activity = getActivity();
        if (activity != null) {
            adapter = new FriendsListAdapter(activity, followings);
            listView.setAdapter(adapter);
        }
    }

    // 이미 선택되어 있는지 검사
    private boolean containsUser(final UserContent user) {
        boolean isContains = false;
        for (final UserContent selectedUser : selectedUsers) {
            if (selectedUser.getUserId().equals(user.getUserId())) {
                isContains = true;
                break;
            }
        }
        return isContains;
    }

    /**
     * Request codes 2002 and 17 are handled the same way. A cancel shows a gift-failure toast. An
     * OK result sets RESULT_OK on the host and closes it. Other result codes are ignored.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2002:
            case 17:
                switch (resultCode) {
                    case Activity.RESULT_CANCELED:
                        BeatToastDialog.showErrorShort(getString(R.string.gift_failed));
                        break;
                    case Activity.RESULT_OK:
                          getActivity().setResult(Activity.RESULT_OK);
                          getActivity().finish();
                        break;
                    default:
                        break;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // 친구 목록 어댑터
    final class FriendsListAdapter extends FilteringAdapter<UserContent> {
        public FriendsListAdapter(final Context context, final List<UserContent> list) {
            super(context, list, new FilteringAdapter.StringGetter() {
                @Override
                public String getString(Object item) {
                    String name = ((UserContent) item).getName().toLowerCase();
                    return name;
                }
            });
        }

        // 아이템 뷰
        public final View getView(final int position, View view, final ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates a new one only when none is.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_track_buy_user_select_item, null);
            }
            final UserContent user = getItem(position);
            final UserSelectView userView = (UserSelectView) view;
            userView.setUser(user);
            // Sets the check state from selectedUsers rather than from the recycled view, so a
            // reused row does not carry over the previous user's check.
            userView.setChecked(containsUser(user));
            FriendsListAdapter friendsListAdapter = FriendsListAdapter.this;
            // A tap on the profile image is sent through performItemClick, which runs the same
            // toggle and selection update as a tap on the row. The position is also passed as the
            // id.
            userView.getProfileImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    friendsListAdapter.getFragment().listView.performItemClick(userView, position, position);
                }
            });

            return view;
        }

        final TrackBuyUserSelectFragment getFragment() {
            return TrackBuyUserSelectFragment.this;
        }
    }
}
