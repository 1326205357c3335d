/*
 * Shows the order summary for buying tracks or sending them as a gift, using the buy context
 * shared by the hosting SendActivity. An even mode takes the gift path: the receivers list is
 * shown, and for mode 2 the mix is loaded, each receiver's existing track rights are fetched, and
 * each receiver is given the selected tracks they do not already hold. An odd mode lists the
 * selected tracks that can still be bought. Both paths build a header through initHeader that
 * shows the remaining voucher points and a link for buying vouchers; the points are reloaded when
 * that voucher order returns OK. The submit button either moves the activity on to memo writing
 * for a gift, or buys the tracks at once and closes the activity on success.
 */
package com.valrelor.beat.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatOrderActivity;
import com.valrelor.beat.activities.SendActivity;
import com.valrelor.beat.adapters.MixBuyAdapter;
import com.valrelor.beat.adapters.MixGiftReceiverAdapter;
import com.valrelor.beat.api.model.TrackRights;
import com.valrelor.beat.api.model.Vouchers;
import com.valrelor.beat.api.services.RightsService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.utils.CollectionUtil;
import com.valrelor.beat.widgets.BeatProgressDialog;
import com.valrelor.beat.widgets.BeatToastDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parity of buyContext.mode picks gift or purchase in the click handler, in onCreateView and
 * in initHeader, so those three places must agree.
 */
public final class TrackBuySummaryOrderFragment extends BeatFragment {
    ExpandableListView receiversListView;
    /**
     * Tracks offered to gift receivers; it is assigned at the end of onCreateView and read later
     * by the asynchronous rights callback.
     */
    List<TrackContent> selectedTracks;
    /**
     * Shared with SendActivity and read throughout, so onCreate must run before any view or click
     * code touches it.
     */
    protected SendActivity.TrackBuyContext buyContext;
    RightsService rightsService;

    TextView txtTrackCount;

    TextView txtTrackBuyTotalPrice;
    private ListView buyListView;
    private TextView txtTrackBuyTitleHeader;
    /**
     * Holds the header that initHeader inflated most recently; onActivityResult looks up the
     * coupon text in it to refresh the points.
     */
    View header;

    /**
     * Casts the host to SendActivity, so this fragment can only be attached to that activity.
     */
    @Override public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buyContext = ((SendActivity) getActivity()).getBuyContext();
        rightsService = new RightsService(getActivity());
    }

    /**
     * Inflates the summary layout, wires the submit button, then fills either the gift receivers
     * list or the purchase list depending on whether the mode is even or odd.
     */
    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_track_buy_summary_order, container, false);
        this.txtTrackBuyTitleHeader = (TextView) view.findViewById(R.id.txt_track_buy_title_head);

        this.txtTrackCount = (TextView) view.findViewById(R.id.txt_track_buy_count);
        view.findViewById(R.id.txt_coupon_count);
        view.findViewById(R.id.txt_individual_buy_count);
        this.txtTrackBuyTotalPrice = (TextView) view.findViewById(R.id.txt_total_price);

        this.buyListView = (ListView) view.findViewById(R.id.buy_list);
        this.receiversListView = (ExpandableListView) view.findViewById(R.id.receivers_list);

        ImageButton btnSubmitOrder = (ImageButton) view.findViewById(R.id.btn_next_step);
        if (btnSubmitOrder != null) {
            btnSubmitOrder.setOnClickListener(new View.OnClickListener() {
                @Override public final void onClick(View v) {
                    new StringBuilder("with buyContext --> ").append(buyContext);
                    // Even modes check receivers first, then tracks, and only hand off to the memo
                    // step when both are present.
                    if (buyContext.mode % 2 == 0) { // 선물함
                        if (buyContext.receiveUsers == null || buyContext.receiveUsers.size() == 0) {
                            BeatToastDialog.showError(R.string
                                    .find_user_receive_gift_failed);
                        } else if (buyContext.selectedTrack == null) {
                            BeatToastDialog.showError(R.string
                                    .find_tracks_to_gift_failed);
                        } else {
                            ((SendActivity) getActivity()).showWriteMemo();
                        }
                    } else { // 내보관함
                        if (buyContext.selectedTrack == null) {
                            BeatToastDialog.showError(R.string
                                    .find_tracks_to_purchase_failed);
                        } else {
                            // The progress dialog is dismissed in both onSuccess and onError, so
                            // every outcome of the purchase call clears it.
                            final BeatProgressDialog dialog = new BeatProgressDialog(getActivity());
                            dialog.setCancelable(true);
                            dialog.show();

                            // Builds a collection of the id of each selected track through the key
                            // getter; the next line casts the array to String[], so each id must
                            // be a String.
                            Collection trackIds = CollectionUtil.getCollectionFromProperty(buyContext.selectedTrack, new CollectionUtil.KeyGetter() {
                                @Override public final Object getKey(Object val) {
                                    return ((TrackContent) val).getId();
                                }
                            });
                            TrackResolver.i(getActivity()).buyTracks((String[]) trackIds.toArray(new String[0]), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                                @Override public final void onSuccess(Object o) {
                                    Boolean result = (Boolean) o;
                                    dialog.dismiss();
                                    // Only a true result counts as success; false goes through
                                    // onError(null), which skips logging but still shows the
                                    // failure toast.
                                    if (result) {
                                        BeatToastDialog.showToast(getResources().getString(R.string.buy_tracks_success, buyContext.selectedTrack.size()));
                                        // The activity may already be gone when the purchase call
                                        // returns, so finish is only called while it is attached.
                                        if (getActivity() != null) {
                                            getActivity().finish();
                                        }
                                    } else {
                                        onError(null);
                                    }
                                }

                                @Override public final void onError(Throwable tr) {
                                    dialog.dismiss();
                                    if (tr != null) {
                                        Log.e("TrackBuySummaryOrder", tr.getMessage(), tr);
                                    }
                                    BeatToastDialog.showError(R.string.buy_failure);
                                }
                            });
                        }
                    }
                }
            });
        }

        if (buyContext.mode % 2 == 0) { // 선물함
            receiversListView.setVisibility(View.VISIBLE);
            buyListView.setVisibility(View.GONE);

            // Each receiver becomes one "user_ids=<id>" entry, the form passed to
            // getFollowersMixTrackRights.
            final List<UserContent> receiveUsers = buyContext.receiveUsers;
            final List<String> userIds = new ArrayList<String>();
            for (UserContent user : receiveUsers) {
                userIds.add(String.format("user_ids=%s", user.getUserId()));
            }

            // Only mode 2 loads a mix here; the header title below is set for every even mode.
            if (buyContext.mode == 2) {
                final MixResolver mixResolver = MixResolver.i(getActivity());
                mixResolver.getMix(buyContext.contextId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                    @Override public final void onSuccess(Object o) {
                        final MixContent mix = (MixContent) o;
                        then(rightsService.getFollowersMixTrackRights(mix.getId(), userIds), new CompleteCallback() {
                            @Override protected final void onSuccess(Object result) {
                                List rights = (List) result;
                                int trackCount = 0;
                                Map<String, List<TrackContent>> selectableTracksOfUsers = new HashMap<String, List<TrackContent>>();
                                // Groups the returned rights by user id, so each receiver's owned
                                // tracks can be looked up in one step.
                                Map followerRight = CollectionUtil.groupToMap(rights, new CollectionUtil.KeyGetter() {
                                    @Override public final Object getKey(Object val) {
                                        return ((TrackRights) val).getUserId();
                                    }
                                });
                                // For example, with 3 selected tracks and 2 receivers, where A's
                                // rights match one of them and B has no entry, A gets 2 tracks, B
                                // gets 3, trackCount is 5 and the total is 5 × 600 = 3000.
                                for (UserContent user : receiveUsers) {
                                    List<TrackContent> selectableTrackByUser = new ArrayList<TrackContent>();
                                    Collection<TrackRights> trackRightsOfUser = (Collection<TrackRights>) followerRight.get(user.getUserId());
                                    if (trackRightsOfUser != null) {
                                        for (TrackContent mixTrack : selectedTracks) {
                                            boolean isOwnTrack = false;
                                            // A track counts as owned when any of the receiver's
                                            // rights has the same track id; the loop keeps going
                                            // after a match.
                                            for (TrackRights trackRight : trackRightsOfUser) {
                                                if (trackRight.getTrackId().equals(mixTrack.getId())) {
                                                    isOwnTrack = true;
                                                }
                                            }
                                            if (!isOwnTrack) {
                                                selectableTrackByUser.add(mixTrack);
                                                ++trackCount;
                                            }
                                        }
                                        selectableTracksOfUsers.put(user.getUserId(), selectableTrackByUser);
                                    } else {
                                        // A receiver without any rights entry is offered every
                                        // selected track.
                                        for (TrackContent mixTrack : selectedTracks) {
                                            selectableTrackByUser.add(mixTrack);
                                            ++trackCount;
                                        }
                                        selectableTracksOfUsers.put(user.getUserId(), selectableTrackByUser);
                                    }
                                }

                                // The header is built before it is attached below, so the voucher
                                // request starts while the list is being set up.
                                initHeader();
                                MixGiftReceiverAdapter giftTrackAdapter = new MixGiftReceiverAdapter(getActivity(), mix, receiveUsers, selectableTracksOfUsers, receiversListView);
                                txtTrackCount.setText(String.format("%d", trackCount));
                                // The total is the number of receiver and track pairs times 600,
                                // passed to the num_of_won string.
                                txtTrackBuyTotalPrice.setText(getString(R.string.num_of_won, trackCount * 600));
                                receiversListView.addHeaderView(header);
                                receiversListView.setAdapter(giftTrackAdapter);
                                // Every receiver group is expanded, so all selectable tracks are
                                // visible without tapping.
                                for (int i = 0; i < receiveUsers.size(); i++) {
                                    receiversListView.expandGroup(i);
                                }
                            }
                        });
                    }

                    @Override public final void onError(Throwable tr) {
                        Log.e("TrackBuySummaryOrder", "Error on sending gift mix", tr);
                    }
                });
            }
            txtTrackBuyTitleHeader.setText(R.string.num_of_songs_to_gift);
        } else { // 내보관함
            updateBuyList();
            txtTrackBuyTitleHeader.setText(R.string.num_of_songs_to_purchase);
        }

        // Assigned after the mix request is started, so it is already set by the time the rights
        // callback walks it.
        this.selectedTracks = buyContext.selectedTrack;
        return view;
    }

    /**
     * Shows the purchase list instead of the receivers list and fills it from the selected tracks.
     */
    private void updateBuyList() {
        this.receiversListView.setVisibility(View.GONE);
        this.buyListView.setVisibility(View.VISIBLE);

        List<TrackContent> tracks = buyContext.selectedTrack;
        List<TrackContent> availableTrackList = new ArrayList<TrackContent>();
        initHeader();

        int count = 0;
        for (TrackContent track : tracks) {
            // Tracks whose getBought() value is 2 are left out of both the list and the count; for
            // example, 4 selected tracks with one such track give a count of 3 and a total of 3 ×
            // 600 = 1800.
            if (track.getBought() != 2) {
                ++count;
                availableTrackList.add(track);
            }
        }
        MixBuyAdapter buyAdapter = new MixBuyAdapter(getActivity(), availableTrackList);
        txtTrackCount.setText(String.format("%d", count));
        txtTrackBuyTotalPrice.setText(getString(R.string.num_of_won, count * 600));
        // The header must be added before setAdapter is called on the ListView.
        buyListView.addHeaderView(header);
        buyListView.setAdapter(buyAdapter);
    }

    /**
     * Inflates a new header each call and stores it in the field, replacing the earlier one.
     */
    final void initHeader() {
        header = LayoutInflater.from(getActivity()).inflate(R.layout.track_buy_list_header, null);
        final TextView txtCouponRemain = (TextView) header.findViewById(R.id.txt_coupon_remain);
        TextView txtBuyCoupon = (TextView) header.findViewById(R.id.txt_buy_coupon);
        txtBuyCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent intent = BeatOrderActivity.startVoucherOrder(getActivity(), "download");
                // Passes only the parity of the mode, 0 for gift and 1 for purchase, to the
                // voucher order screen.
                intent.putExtra("mode", buyContext.mode % 2);
                // Request code 2001 is the one onActivityResult checks before refreshing the
                // voucher points.
                startActivityForResult(intent, 2001);
            }
        });

        // The remaining points are loaded asynchronously and filled in when they arrive; a null
        // result leaves the text as the layout defines it.
        then(rightsService.getVouchers(), new CompleteCallback() {
            @Override
            protected final void onSuccess(Object o) {
                Vouchers vouchers = (Vouchers) o;
                if (vouchers != null) {
                    // The coupon_remain_txt string is parsed as HTML, so markup in the resource is
                    // rendered as styled text.
                    Spanned repaired = Html.fromHtml(getString(R.string.coupon_remain_txt, vouchers.getPoint()));
                    txtCouponRemain.setText(repaired);
                }
            }
        });

        final LinearLayout bottomContainer = (LinearLayout) header.findViewById(R.id.bottom_container);
        // The bottom section of the header is only shown on the gift path.
        if (buyContext.mode % 2 == 0) {
            bottomContainer.setVisibility(View.VISIBLE);
        } else {
            bottomContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the voucher points after a successful voucher order; any other request or result
     * goes to the superclass.
     */
    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        new StringBuilder("requestCode: ").append(requestCode).append(" resultCode: ").append(resultCode);
        if (requestCode == 2001 && resultCode == Activity.RESULT_OK) {
            // Without a header there is no coupon text to update, so the points are not fetched.
            if (header != null) {
                then(rightsService.getVouchers(), new CompleteCallback() {
                    @Override
                    protected final void onSuccess(Object o) {
                        Vouchers vouchers = (Vouchers) o;
                        if (vouchers != null) {
                            // Gives the same text as initHeader, but finds the view again in the
                            // current header, since the header may have been inflated again.
                            Spanned repaired = Html.fromHtml(String.format(getString(R.string.coupon_remain_txt), vouchers.getPoint()));
                            TextView txtCouponRemain = (TextView) header.findViewById(R.id.txt_coupon_remain);
                            txtCouponRemain.setText(repaired);
                        }
                    }
                });
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
