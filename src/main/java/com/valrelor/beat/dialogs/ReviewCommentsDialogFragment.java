package com.valrelor.beat.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.adapters.CommentsListAdapter;
import com.valrelor.beat.provider.contents.CommentContent;
import com.valrelor.beat.provider.contents.ReviewContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.ReviewResolver;
import com.valrelor.beat.widgets.BeatToastDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments on one review, newest page first, with a box to write a comment.
 */
public class ReviewCommentsDialogFragment extends BeatDialogFragment {

    private static final int COMMENT_LIMIT = 50;

    private ReviewContent review;
    private ListView listView;
    private EditText inputComment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.BlackToolbarTheme);
        if (getArguments() != null) {
            review = getArguments().getParcelable("review");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_review_comments, container, false);
        listView = (ListView) view.findViewById(R.id.list_comments);
        inputComment = (EditText) view.findViewById(R.id.input_comment);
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
        return view;
    }

    void loadComments() {
        if (review == null) {
            return;
        }
        ReviewResolver.i(getActivity()).getReviewComments(review.getId(), null, COMMENT_LIMIT, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object result) {
                if (!isAdded()) {
                    return;
                }
                Pair<String, List<CommentContent>> page = (Pair<String, List<CommentContent>>) result;
                List<CommentContent> comments = page != null && page.second != null ? page.second : new ArrayList<CommentContent>();
                listView.setAdapter(new CommentsListAdapter(getActivity(), review, comments));
            }

            @Override
            public void onError(Throwable e) {
                BeatToastDialog.showError(R.string.toast_server_error);
            }
        });
    }

    void writeComment() {
        final String body = inputComment.getText().toString().trim();
        if (TextUtils.isEmpty(body) || review == null) {
            return;
        }
        ReviewResolver.i(getActivity()).writeReviewComment(review.getId(), review.getTrackId(), body, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override
            public void onSuccess(Object result) {
                inputComment.setText("");
                loadComments();
            }

            @Override
            public void onError(Throwable e) {
                BeatToastDialog.showError(R.string.toast_server_error);
            }
        });
    }

    public static ReviewCommentsDialogFragment showDialog(BeatActivity activity, ReviewContent review, String tag) {
        ReviewCommentsDialogFragment dialog = new ReviewCommentsDialogFragment();
        Bundle b = new Bundle();
        b.putParcelable("review", review);
        dialog.setArguments(b);
        return AboutBeatDialogFragment.show(activity, dialog, tag);
    }
}
