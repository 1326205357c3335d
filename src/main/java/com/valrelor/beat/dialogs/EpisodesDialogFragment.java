/*
 * Shows the episodes of a radio session channel together with the curator's profile. showDialog
 * stores the ids in the arguments, sets both listeners, replaces any fragment under the same tag
 * and adds the transaction to the back stack. onCreateView starts two asynchronous loads: the
 * curator user through UserResolver into UserInfoCallback, and the episode list through
 * RadioService into EpisodesLoadCallback, both of which write into the package-private fields. A
 * SlotDialogEvent(true) is posted when the view is created and SlotDialogEvent(false) when the
 * dialog is dismissed.
 */
package com.valrelor.beat.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.adapters.EpisodeListAdapter;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.widgets.BeatFollowButton;
import com.valrelor.beat.widgets.ProfileImageView;

import de.greenrobot.event.EventBus;

public final class EpisodesDialogFragment extends BeatDialogFragment {
    /**
     * Package-private so UserInfoCallback and EpisodesLoadCallback can fill them once their loads
     * complete.
     */
    ProfileImageView ivProfile;
    TextView txtCuratedBy;
    TextView txtDescription;
    BeatFollowButton btnFollow;
    ListView lvEpisodes;

    private String radioSessionId;
    private String channelId;
    private String curatedBy;
    /**
     * Set directly by showDialog rather than through the arguments; EpisodeItemClickListener
     * checks it for null before use.
     */
    OnEpisodeSelectListener listener;
    /**
     * Read by EpisodesLoadCallback to work out the latest episode number; a negative value means
     * the list size is used.
     */
    int currentEpisode = 0;
    EpisodeListAdapter adapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.BlackToolbarTheme);

        Bundle bundle = getArguments();
        // With no arguments the ids stay null and currentEpisode keeps 0.
        if (bundle != null) {
            this.radioSessionId = bundle.getString("radio_session_id");
            this.channelId = bundle.getString("channel_id");
            this.curatedBy = bundle.getString("curated_by");
            // getInt returns 0 when the key is absent.
            this.currentEpisode = bundle.getInt("current_episode");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_episodes, container, false);

        ivProfile = (ProfileImageView) view.findViewById(R.id.profile_image_view);
        txtCuratedBy = (TextView) view.findViewById(R.id.txt_curated_by);
        txtDescription = (TextView) view.findViewById(R.id.txt_description);
        btnFollow = (BeatFollowButton) view.findViewById(R.id.btn_follow);
        lvEpisodes = (ListView) view.findViewById(R.id.episodes_list_view);

        View close = view.findViewById(R.id.btn_close_dialog);
        UserResolver userResolver = UserResolver.create(getActivity());
        // The user result arrives later in UserInfoCallback, which fills the profile header.
        userResolver.getUser(this.curatedBy, new UserInfoCallback(this));

        // BeatApp runs the episode request and hands the result to EpisodesLoadCallback, which
        // builds the adapter that item clicks read from.
        BeatApp.getInstance().then(new RadioService(getActivity()).getEpisodes(radioSessionId, channelId), new EpisodesLoadCallback(this));

        final EpisodesDialogFragment f = this;
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses only while a dialog exists.
                if (f.getDialog() != null) {
                    f.dismiss();
                }
            }
        });

        // Paired with the false event posted in onDismiss, so listeners can track whether this
        // dialog is open.
        EventBus.getDefault().post(new Events.SlotDialogEvent(true));

        return view;
    }

    @Override
    @SuppressWarnings(value = "deprecation")
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public final void onStart() {
        super.onStart();

        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams wp = window.getAttributes();
            wp.dimAmount = 0.8f;
            wp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(wp);
            window.setWindowAnimations(R.style.FadeDialogWindowAnimation);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        EventBus.getDefault().post(new Events.SlotDialogEvent(false));
    }

    /**
     * The episode-select listener and the state listener are kept on the instance, not in the
     * Bundle, so only the ids and currentEpisode come back through the arguments.
     */
    public static EpisodesDialogFragment showDialog(BeatActivity activity, String radioSessionId, String channelId, String curatedBy, String tag, int currentEpisode, OnDialogStateChangeListener dialogListener, OnEpisodeSelectListener episodeSelectListener) {
        EpisodesDialogFragment dialog = new EpisodesDialogFragment();

        Bundle b = new Bundle();
        b.putString("radio_session_id", radioSessionId);
        b.putString("channel_id", channelId);
        b.putString("curated_by", curatedBy);
        b.putInt("current_episode", currentEpisode);
        dialog.setArguments(b);
        dialog.listener = episodeSelectListener;
        // Assigned through a BeatDialogFragment reference because this class's own field named
        // listener hides the superclass field of the same name.
        BeatDialogFragment dialogFragment = dialog;
        dialogFragment.listener = dialogListener;

        FragmentManager ft = activity.getSupportFragmentManager();
        FragmentTransaction transaction = ft.beginTransaction();
        // An existing fragment with the same tag is removed in the same transaction, so only the
        // new dialog remains under that tag.
        if (ft.findFragmentByTag(tag) != null) {
            transaction.remove(ft.findFragmentByTag(tag));
        }
        // Back-stacking the transaction lets a back press undo it and close the dialog.
        transaction.addToBackStack(null);
        // show(transaction, tag) adds the fragment and commits the transaction.
        dialog.show(transaction, tag);

        return dialog;
    }

    public interface OnEpisodeSelectListener {
        void onEpisodeSelect(int no);
    }
}
