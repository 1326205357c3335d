package com.valrelor.beat.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.adapters.CommentsListAdapter;
import com.valrelor.beat.booth.BoothReviewItemView;
import com.valrelor.beat.provider.contents.CommentContent;
import com.valrelor.beat.provider.contents.ReviewContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.ReviewResolver;
import com.valrelor.beat.widgets.BeatToastDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * One review (track comment) with its comments, and a field to write a comment. With
 * showComments the comment field gets the focus and the list opens at the comments.
 */
public class ReviewViewActivity extends BeatActivity {
    private static final String TAG = "beat.review";
    private static final int COMMENT_LIMIT = 50;

    private String reviewId;
    private boolean showComments;
    private ReviewContent review;

    private ListView listView;
    private EditText inputComment;
    private BoothReviewItemView reviewHeader;

    public static Intent getStartIntent(Context context, String reviewId, boolean showComments) {
        Intent intent = new Intent(context, ReviewViewActivity.class);
        intent.putExtra("review_id", reviewId);
        intent.putExtra("show_comments", showComments);
        return intent;
    }

    public static void start(Context context, String reviewId, boolean showComments) {
        Intent intent = getStartIntent(context, reviewId, showComments);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_view);

        reviewId = getIntent().getStringExtra("review_id");
        showComments = getIntent().getBooleanExtra("show_comments", false);
        if (TextUtils.isEmpty(reviewId)) {
            finish();
            return;
        }

        listView = (ListView) findViewById(R.id.list_view);
        inputComment = (EditText) findViewById(R.id.input_comment);
        reviewHeader = new BoothReviewItemView(this);
        listView.addHeaderView(reviewHeader);

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_send_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeComment();
            }
        });
        if (showComments) {
            inputComment.requestFocus();
        }

        ReviewResolver.i(this).getReviewById(reviewId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override
            public void onSuccess(Object result) {
                review = (ReviewContent) result;
                if (review == null) {
                    onError(new IllegalStateException("no review " + reviewId));
                    return;
                }
                reviewHeader.setReview(review);
                loadComments();
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "getReviewById", e);
                BeatToastDialog.showError(R.string.toast_server_error);
                finish();
            }
        });
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(Events.ReviewDeleteEvent event) {
        // the review shown here was deleted
        finish();
    }

    private void loadComments() {
        ReviewResolver.i(this).getReviewComments(reviewId, null, COMMENT_LIMIT, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object result) {
                Pair<String, List<CommentContent>> page = (Pair<String, List<CommentContent>>) result;
                List<CommentContent> comments = page.second != null ? page.second : new ArrayList<CommentContent>();
                listView.setAdapter(new CommentsListAdapter(ReviewViewActivity.this, review, comments));
                if (showComments && !comments.isEmpty()) {
                    listView.setSelection(listView.getHeaderViewsCount());
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "getReviewComments", e);
                if (listView.getAdapter() == null) {
                    listView.setAdapter(new CommentsListAdapter(ReviewViewActivity.this, review, new ArrayList<CommentContent>()));
                }
                BeatToastDialog.showError(R.string.toast_server_error);
            }
        });
    }

    private void writeComment() {
        final String body = inputComment.getText().toString().trim();
        if (TextUtils.isEmpty(body) || review == null) {
            return;
        }
        ReviewResolver.i(this).writeReviewComment(reviewId, review.getTrackId(), body, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override
            public void onSuccess(Object result) {
                inputComment.setText("");
                loadComments();
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "writeReviewComment", e);
                BeatToastDialog.showError(R.string.toast_server_error);
            }
        });
    }
}
