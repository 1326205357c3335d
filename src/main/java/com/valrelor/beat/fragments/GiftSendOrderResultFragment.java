/*
 * Shows the confirmation screen after a mix is sent as a gift. It reads the purchase context from
 * the host SendActivity, loads the mix by that context's id, and fills in the receiver names, the
 * cover image, the mix name and a line with the date and track count. The finish button returns
 * RESULT_OK to the caller and closes the activity.
 */
package com.valrelor.beat.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.SendActivity;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.utils.TextUtil;
import com.valrelor.beat.utils.TimeUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class GiftSendOrderResultFragment extends BeatFragment {
    protected SendActivity.TrackBuyContext buyContext;
    /**
     * Formats the full month name and four-digit year; Locale.ENGLISH keeps the month name in
     * English whatever the device language is.
     */
    SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // The host must be a SendActivity. The context is read in onCreate so it is ready before
        // onCreateView makes the mix request.
        buyContext = ((SendActivity) getActivity()).getBuyContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_track_buy_order_result, container, false);

        final TextView txtReceiverName = (TextView) view.findViewById(R.id.txt_receiver_name);
        final ImageView imgMixCover = (ImageView) view.findViewById(R.id.img_mix_cover);
        final TextView txtMixName = (TextView) view.findViewById(R.id.txt_mix_name);
        final TextView txtMixDate = (TextView) view.findViewById(R.id.txt_mix_date);
        final ImageButton btnFinish = (ImageButton) view.findViewById(R.id.btn_next_step);

        // Each view is null-checked, so a layout without one of them still works.
        if (btnFinish != null) {
            btnFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            });
        }

        MixResolver resolver = MixResolver.i(getActivity());
        // All views are filled only once the mix loads. On error the screen keeps the layout's
        // defaults.
        resolver.getMix(buyContext.contextId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override
            public void onSuccess(Object result) {
                MixContent mix = (MixContent) result;

                if (txtReceiverName != null) {
                    // Receiver names are joined with a bare comma, so two receivers show as
                    // "first,second".
                    String[] users = new String[buyContext.receiveUsers.size()];
                    for (int i = 0; i < users.length; i++) {
                        users[i] = buyContext.receiveUsers.get(i).getName();
                    }
                    txtReceiverName.setText(TextUtils.join(",", users));
                }

                if (imgMixCover != null) {
                    ImageLoader.getInstance().displayImage(mix.getCoverUrl(), imgMixCover);
                }

                if (txtMixName != null) {
                    txtMixName.setText(mix.getName());
                }

                if (txtMixDate != null) {
                    int tracksCount = mix.getTracksCount();
                    // The creation time goes through TimeUtil.toLocal before it is formatted, and
                    // the track-count text from TextUtil follows in parentheses.
                    txtMixDate.setText(String.format("%s (%s)",
                            dateFormatter.format(TimeUtil.toLocal(mix.getCreatedAt())),
                            TextUtil.getTracksCountString(tracksCount)));
                }
            }

            @Override
            public void onError(Throwable throwable) {
            }
        });

        return view;
    }
}
