/*
 * Shows a full-screen dialog where the user picks which radio channels are selected, with drag
 * support in the list. RadioService loads two lists: the selected channels and the remaining extra
 * ones. The fragment keeps these, plus a parallel list of selected ids, in fields that
 * RadioSectionManageAdapter reads. Mode 0 and 1 RadioChannelEditedEvents from EventBus move a
 * channel between the two lists, and search text switches the adapter's filter on or off. On
 * pause, the id list is sent to updateChannels, channel caches are cleared and the lists are
 * reloaded.
 */
package com.valrelor.beat.dialogs;


import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events.RadioChannelEditedEvent;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.adapters.RadioSectionManageAdapter;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.caches.CacheUtil;
import com.valrelor.beat.caches.DiskCacheDeleteTransaction;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.draggable.DraggableItemTouchHelperCallback;
import com.valrelor.beat.widgets.draggable.OnDraggableItemStartDragListener;
import com.valrelor.beat.widgets.radio.SearchBar;
import com.valrelor.beat.widgets.toolbar.TitleToolbar;

import de.greenrobot.event.EventBus;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public final class ChannelManageDialogFragment extends BeatDialogFragment {
    private BeatActivity activity;
    private SearchBar channelSearchBar;
    private String radioSessionId;
    private TitleToolbar titleToolbar;
    private RadioService radioService;
    RadioSectionManageAdapter sectionManageAdapter;
    private RecyclerView lvChannels;
    /**
     * Holds the ids of selectedChannels in the same order, with each move adding or removing both
     * together. This is the list that onPause submits to the server.
     */
    private List<Integer> selectedChannelIds = new ArrayList<Integer>();
    /**
     * The three lists are handed to the adapter at construction, and later loads clear and refill
     * these same list objects in place rather than assigning new ones.
     */
    private List<RadioChannel> selectedChannels = new ArrayList<RadioChannel>();
    private List<RadioChannel> extraChannels = new ArrayList<RadioChannel>();

    /**
     * Puts the session id in the fragment arguments, where onCreate reads it back, rather than in
     * a constructor parameter.
     */
    public static ChannelManageDialogFragment newInstance(String radioSessionId) {
        ChannelManageDialogFragment f = new ChannelManageDialogFragment();
        Bundle b = new Bundle();
        b.putString("radio_session_id", radioSessionId);
        f.setArguments(b);
        return f;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.BlackToolbarTheme);
        Bundle args = getArguments();
        // Without arguments, radioSessionId stays null and is passed on to the adapter as null.
        if (args != null) radioSessionId = args.getString("radio_session_id");
        // The host must be a BeatActivity, or this cast throws.
        activity = (BeatActivity) getActivity();
        radioService = new RadioService(activity);
        // Registration here pairs with unregister in onDestroy, so events still arrive while the
        // dialog is paused or hidden.
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // Mode 2 falls into the default branch of this fragment's own handler, so only other
        // subscribers act on it.
        EventBus.getDefault().post(new RadioChannelEditedEvent(2));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_channel_manage, container, false);
        titleToolbar = (TitleToolbar) view.findViewById(R.id.title_toolbar);
        channelSearchBar = (SearchBar) view.findViewById(R.id.channel_search_bar);
        lvChannels = (RecyclerView) view.findViewById(R.id.channels_list);
        channelSearchBar.setHint(R.string.search_by_channel_name);
        titleToolbar.setTitle(getString(R.string.manage_channels_short));
        titleToolbar.setBackButtonImageResource(R.drawable.btn_back_down);
        // The adapter must exist before loadChannels, because its success callback calls
        // notifyAdapter on it.
        sectionManageAdapter = new RadioSectionManageAdapter(selectedChannels, extraChannels, selectedChannelIds, radioSessionId);
        lvChannels.setLayoutManager(new LinearLayoutManager(activity));
        lvChannels.setAdapter(sectionManageAdapter);
        // Dragging is started explicitly: the adapter calls onStartDrag with a view holder, which
        // is forwarded to this helper.
        final ItemTouchHelper helper = new ItemTouchHelper(new DraggableItemTouchHelperCallback(sectionManageAdapter));
        helper.attachToRecyclerView(lvChannels);
        sectionManageAdapter.setOnDraggableItemStartDragListener(new OnDraggableItemStartDragListener() {
            @Override
            public final void onStartDrag(final RecyclerView.ViewHolder vh) {
                helper.startDrag(vh);
            }

            @Override
            public final void onEndDrag() {
            }
        });
        // Loading is asynchronous, so the notifyAdapter call at the end of this method first
        // renders the still-empty lists.
        loadChannels();
        titleToolbar.hideSearchButton();
        titleToolbar.setBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                dismiss();
            }
        });
        channelSearchBar.setOnSearchListener(new SearchBar.OnSearchListener() {
            @Override
            public final void onSearch(final String keyword) {
                // A null or empty keyword only turns searching off and leaves the previous filter
                // value in place. A non-empty keyword sets the filter and turns searching on.
                if (TextUtils.isEmpty(keyword)) {
                    sectionManageAdapter.setSearching(false);
                    notifyAdapter();
                } else {
                    sectionManageAdapter.setSearching(true);
                    sectionManageAdapter.filter = keyword;
                    notifyAdapter();
                }
            }

        });
        notifyAdapter();
        return view;
    }

    final void loadChannels() {
        // The pair's first list becomes the selection and its second the extra channels. A null
        // pair is ignored, so the existing lists stay as they were.
        BeatApp.getInstance().then(radioService.getAllChannels(), new CompleteCallback<Pair<List<RadioChannel>, List<RadioChannel>>>() {
            @Override
            protected final void onSuccess(final Pair<List<RadioChannel>, List<RadioChannel>> channelListPair) {
                if (channelListPair == null) return;
                selectedChannels.clear();
                selectedChannels.addAll(channelListPair.first);
                selectedChannelIds.clear();
                for (final RadioChannel channel : selectedChannels)
                    selectedChannelIds.add(channel.getId());
                extraChannels.clear();
                extraChannels.addAll(channelListPair.second);
                notifyAdapter();
            }
        });
    }

    final void notifyAdapter() {
        // Rebuilds the adapter's combined item list from the current lists before redrawing, and
        // every change to the lists in this class ends with this call.
        sectionManageAdapter.compatItems = sectionManageAdapter.makeCompatItems();
        sectionManageAdapter.notifyDataSetChanged();
    }


    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must run before the dialog's content is set. The transparent background lets the layout
        // supply its own frame.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (getDialog() != null) {
            final Window window = getDialog().getWindow();
            final WindowManager.LayoutParams windowParams = window.getAttributes();
            // Dims the window behind the dialog to half strength, and only takes effect together
            // with FLAG_DIM_BEHIND.
            windowParams.dimAmount = 0.5f;
            windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(windowParams);
            window.setWindowAnimations(R.style.DialogWindowAnimation);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The cached channel list is dropped before the update starts, whatever the update's
        // outcome.
        CacheUtil.getInstance().remove("radio.channels");
        // Submits the current selection on every pause, even if nothing was changed.
        BeatApp.getInstance().then(radioService.updateChannels(selectedChannelIds), new CompleteCallable<Boolean>() {
            @Override
            public final void onComplete(final Boolean result, final Throwable e) {
                // A null result and false both count as failure, and the null check keeps the
                // unboxing from throwing.
                if (result != null && result) {
                    CacheUtil.getInstance().remove("radio.sections");
                    CacheUtil instance = CacheUtil.getInstance();
                    // Also clears the persisted cache entry in the background
                    Realm realm = Realm.getDefaultInstance();
                    try {
                        realm.executeTransactionAsync(new DiskCacheDeleteTransaction(instance, "radio.sections"));
                    } finally {
                        realm.close();
                    }
                    // Reloads so the lists show what the server now holds.
                    loadChannels();
                } else {
                    BeatToastDialog.showError(R.string.failed_submit);
                }
                // Sent after both success and failure, and ignored by this fragment's own handler.
                EventBus.getDefault().post(new RadioChannelEditedEvent(3));
            }
        });
    }

    @Override
    public final void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Builds a new fragment and removes any fragment already under the same tag in the same
     * transaction, so at most one copy stays attached. The transaction goes on the back stack,
     * show commits it, and the new fragment is returned.
     */
    public static ChannelManageDialogFragment showDialog(final BeatActivity activity, final String radioSessionId, final String tag) {
        final ChannelManageDialogFragment f = ChannelManageDialogFragment.newInstance(radioSessionId);
        final FragmentManager fm = activity.getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        if (fm.findFragmentByTag(tag) != null) {
            ft.remove(fm.findFragmentByTag(tag));
        }
        ft.addToBackStack(null);

        f.show(ft, tag);
        return f;
    }

    /**
     * Fetches the session id first and builds the dialog only in the success callback, which is
     * why this overload returns nothing. The removal and back-stack steps match the other
     * overload.
     */
    public static void showDialog(final BeatActivity activity, final String tag) {
        RadioService radioService = new RadioService(activity);
        BeatApp.getInstance().then(radioService.getRadioSessionId(), new CompleteCallback<String>() {
            @Override
            protected final void onSuccess(String radioSessionId) {
                ChannelManageDialogFragment f = ChannelManageDialogFragment.newInstance(radioSessionId);
                FragmentManager fm = activity.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                if (fm.findFragmentByTag(tag) != null) {
                    ft.remove(fm.findFragmentByTag(tag));
                }
                ft.addToBackStack(null);

                f.show(ft, tag);
            }
        });
    }


    // Mode 0 moves a channel into the selection, mode 1 moves it out again
    public final void onEventMainThread(final RadioChannelEditedEvent event) {
        // Example for mode 0 with id 7: extra [5, 7] and selected [2] become extra [5] and
        // selected [2, 7], with ids [2, 7]. An id not found leaves all lists unchanged but still
        // refreshes the adapter.
        RadioChannel selectedChannel;
        switch (event.getMode()) {
            case 0:
                final int addChannelId = event.getChannelId();
                selectedChannel = null;
                for (final RadioChannel channel : extraChannels) {
                    if (channel.getId() == addChannelId) {
                        selectedChannel = channel;
                        break;
                    }
                }
                if (selectedChannel != null) {
                    selectedChannels.add(selectedChannel);
                    extraChannels.remove(selectedChannel);
                    selectedChannelIds.add(addChannelId);
                }
                notifyAdapter();
                break;
            case 1:
                final int removeChannelId = event.getChannelId();
                selectedChannel = null;
                // Only channels that are currently selected can be moved out, and they are
                // appended to the end of the extra list.
                for (final RadioChannel channel : selectedChannels) {
                    if (channel.getId() == removeChannelId) {
                        selectedChannel = channel;
                        break;
                    }
                }
                if (selectedChannel != null) {
                    extraChannels.add(selectedChannel);
                    selectedChannels.remove(selectedChannel);
                    // The cast to Integer makes this the remove-by-value overload, because an int
                    // would be read as an index and remove the wrong element or throw.
                    selectedChannelIds.remove((Integer) removeChannelId);
                }
                notifyAdapter();
                break;
            // Mode 3, mode 2 and any other mode change nothing here.
            case 3:
            default:
                break;
        }
    }
}
