package com.valrelor.beat.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.adapters.ChannelCommentsAdapter;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioChannelComment;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.dialogs.BeatDialogFragment;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.widgets.BeatAlertDialog;
import com.valrelor.beat.widgets.BeatToast;
import com.valrelor.beat.widgets.BeatToastDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Comments of a radio channel as a dialog over the player: the latest page, new comments fetched
 * every few seconds while open, and a box to write one. While a channel video plays the screen
 * behind is not dimmed.
 */
public class ChannelCommentsFragment extends BeatDialogFragment {

    private static final int PAGE_LIMIT = 20;
    private static final long REFRESH_INTERVAL = 5000L;

    private RadioChannel channel;
    private boolean videoPlaying;
    OnCommentDialogListener commentDialogListener;

    private final List<RadioChannelComment> comments = new ArrayList<RadioChannelComment>();
    private ChannelCommentsAdapter adapter;
    private ListView listView;
    private EditText inputComment;
    private final Handler handler = new Handler();

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            loadRecentComments();
            handler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.BlackToolbarTheme);
        if (getArguments() != null) {
            channel = getArguments().getParcelable("channel");
            videoPlaying = getArguments().getBoolean("video_playing");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_comments, container, false);
        TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);
        if (channel != null) {
            txtTitle.setText(channel.getName());
        }
        listView = (ListView) view.findViewById(R.id.list_comments);
        inputComment = (EditText) view.findViewById(R.id.input_comment);
        adapter = new ChannelCommentsAdapter(getActivity(), comments, UserResolver.i(getActivity()).getCurrentUser());
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // only the user's own comments (type 0) can be deleted
                if (adapter.getItemViewType(position) != 0) {
                    return false;
                }
                confirmDelete(comments.get(position));
                return true;
            }
        });
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeComment();
            }
        });
        loadComments();
        if (commentDialogListener != null) {
            commentDialogListener.onOpen();
        }
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (!videoPlaying && dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.postDelayed(refreshRunnable, REFRESH_INTERVAL);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (commentDialogListener != null) {
            commentDialogListener.onDismiss();
        }
    }

    private void loadComments() {
        if (channel == null) {
            return;
        }
        BeatApp.getInstance().then(new RadioService(BeatApp.getInstance()).getChannelComments(channel.getId(), null, PAGE_LIMIT),
                new CompleteCallable<Pair<String, List<RadioChannelComment>>>() {
                    @Override
                    public void onComplete(Pair<String, List<RadioChannelComment>> page, Throwable error) {
                        if (error != null || page == null || page.second == null || !isAdded()) {
                            return;
                        }
                        comments.clear();
                        comments.addAll(page.second);
                        adapter.afterAdded();
                        adapter.notifyDataSetChanged();
                        listView.setSelection(comments.size() - 1);
                    }
                });
    }

    private void loadRecentComments() {
        if (channel == null || adapter == null || adapter.lastNotifiedTime == null) {
            return;
        }
        BeatApp.getInstance().then(new RadioService(BeatApp.getInstance()).getRecentChannelComments(channel.getId(), adapter.lastNotifiedTime),
                new CompleteCallable<List<RadioChannelComment>>() {
                    @Override
                    public void onComplete(List<RadioChannelComment> recent, Throwable error) {
                        if (error != null || recent == null || recent.isEmpty() || !isAdded()) {
                            return;
                        }
                        for (RadioChannelComment comment : recent) {
                            if (!containsComment(comment)) {
                                comments.add(comment);
                            }
                        }
                        adapter.afterAdded();
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    private boolean containsComment(RadioChannelComment comment) {
        for (RadioChannelComment c : comments) {
            if (c.getId() != null && c.getId().equals(comment.getId())) {
                return true;
            }
        }
        return false;
    }

    private void writeComment() {
        final String body = inputComment.getText().toString().trim();
        if (TextUtils.isEmpty(body) || channel == null) {
            return;
        }
        BeatApp.getInstance().then(new RadioService(BeatApp.getInstance()).writeChannelComment(channel.getId(), body),
                new CompleteCallable<RadioChannelComment>() {
                    @Override
                    public void onComplete(RadioChannelComment comment, Throwable error) {
                        if (error != null || comment == null) {
                            BeatToastDialog.showError(R.string.toast_server_error);
                            return;
                        }
                        if (commentDialogListener != null) {
                            commentDialogListener.onWrite();
                        }
                        if (!isAdded()) {
                            return;
                        }
                        inputComment.setText("");
                        if (!containsComment(comment)) {
                            comments.add(comment);
                        }
                        adapter.afterAdded();
                        adapter.notifyDataSetChanged();
                        listView.setSelection(comments.size() - 1);
                    }
                });
    }

    private void confirmDelete(final RadioChannelComment comment) {
        BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_comment_title);
        builder.setMessage(R.string.delete_comment_dialog);
        builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                BeatApp.getInstance().then(new RadioService(BeatApp.getInstance()).deleteChannelComment(channel.getId(), Integer.parseInt(comment.getId())),
                        new CompleteCallable<Boolean>() {
                            @Override
                            public void onComplete(Boolean deleted, Throwable error) {
                                if (error != null || !Boolean.TRUE.equals(deleted)) {
                                    BeatToast.showError(R.string.delete_comment_fail);
                                    return;
                                }
                                BeatToast.showInfo(R.string.delete_comment_success);
                                comments.remove(comment);
                                adapter.notifyDataSetChanged();
                            }
                        });
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    public static ChannelCommentsFragment showDialog(FragmentActivity activity, RadioChannel channel, boolean videoPlaying,
                                                     OnCommentDialogListener listener) {
        ChannelCommentsFragment fragment = new ChannelCommentsFragment();
        Bundle b = new Bundle();
        b.putParcelable("channel", channel);
        b.putBoolean("video_playing", videoPlaying);
        fragment.setArguments(b);
        fragment.commentDialogListener = listener;

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (fm.findFragmentByTag("channel_comments") != null) {
            transaction.remove(fm.findFragmentByTag("channel_comments"));
        }
        transaction.addToBackStack(null);
        fragment.show(transaction, "channel_comments");
        return fragment;
    }

    public interface OnCommentDialogListener {
        void onOpen();

        void onWrite();

        void onDismiss();
    }
}
