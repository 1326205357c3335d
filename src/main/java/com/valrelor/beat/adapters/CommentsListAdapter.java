/*
 * Supplies the rows of a review's comment list, one ReviewCommentItemView per comment, reusing
 * recycled rows of that type. The constructor reads the signed-in user's id once and builds a user
 * factory that turns the resolver's bundle future into a UserContent future. Recycled rows get
 * that factory along with the adapter's shared user cache. When a review is set, a long press lets
 * the review's author, or else the comment's author, confirm a delete. On success the comment is
 * removed from the list given to the constructor, which is held rather than copied, so the
 * caller's list shrinks too.
 */
package com.valrelor.beat.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.concurrent.ConcurrentRequestBarrierCache;
import com.valrelor.beat.concurrent.FutureRequestFactory;
import com.valrelor.beat.provider.contents.CommentContent;
import com.valrelor.beat.provider.contents.ReviewContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.ReviewResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.widgets.BeatAlertDialog;
import com.valrelor.beat.widgets.BeatToast;
import com.valrelor.beat.widgets.ReviewCommentItemView;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class CommentsListAdapter extends BaseAdapter {

  Context context;
  ReviewContent review;
  List<CommentContent> comments;
  /**
   * Null when reading the current user failed, which turns off the long-press delete for every
   * row.
   */
  private String currentUserId;

  /**
   * One cache per adapter, keyed by user id and shared by all the rows it hands it to.
   */
  private final ConcurrentRequestBarrierCache<String, UserContent> userCache =
      new ConcurrentRequestBarrierCache<String, UserContent>();
  private final FutureRequestFactory<String,UserContent> userFactory;

  public CommentsListAdapter(Context context, ReviewContent review, List<CommentContent> comments) {
    this.context = context;
    this.review = review;
    this.comments = comments;

    // Any exception while fetching the current user or its id leaves currentUserId null instead of
    // failing construction.
    try {
      currentUserId = UserResolver.i(BeatApp.getInstance()).getCurrentUser().getUserId();
    } catch (Exception e) {
      currentUserId = null;
    }

    // create receives a user id as key and returns a future whose every method delegates to the
    // resolver's bundle future; only the get methods change the result type.
    userFactory = new FutureRequestFactory<String, UserContent>(context) {
      @Override public Future create(Context c, String key) {
        final Future<Bundle> future = UserResolver.i(c).getUser(key, false, null).future;
        // Unwraps the user parcelable from the resolver's bundle result
        return new Future<UserContent>() {
          @Override
          public UserContent get() throws InterruptedException, ExecutionException {
            // Blocks until the bundle arrives, then reads the user stored under the "user" key.
            return future.get().getParcelable("user");
          }

          @Override
          public UserContent get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            // The timeout is passed straight through, so a TimeoutException from the inner future
            // reaches the caller unchanged.
            return future.get(timeout, unit).getParcelable("user");
          }

          @Override
          public boolean cancel(boolean mayInterruptIfRunning) {
            return future.cancel(mayInterruptIfRunning);
          }

          @Override
          public boolean isCancelled() {
            return future.isCancelled();
          }

          @Override
          public boolean isDone() {
            return future.isDone();
          }
        };
      }
    };
  }

  @Override
  public int getCount() {
    return comments.size();
  }

  @Override
  public Object getItem(int position) {
    return getComment(position);
  }

  private CommentContent getComment(int position) {
    return comments.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are plain positions, so after a comment is removed every later row's id shifts down by
    // one.
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    final CommentContent comment = getComment(position);
    final ReviewCommentItemView commentView;

    // A recycled view of any other type is dropped and a new row is built in its place.
    if (convertView != null && convertView instanceof ReviewCommentItemView) {
      commentView = (ReviewCommentItemView) convertView;
      // Only a recycled row is handed the shared user cache and factory here.
      commentView.setCaches(userCache, userFactory);
    } else {
      commentView = new ReviewCommentItemView(context);
    }

    // With no review, the row is returned without being filled or given a long-press listener.
    if (review != null) {
      commentView.setComment(review.getId(), comment);
      commentView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
          // Checked again when the press happens; with no user id nothing is offered and the press
          // is left unconsumed.
          if (review == null || currentUserId == null) {
            return false;
          }

          // The review's author may delete any comment on their review.
          if (currentUserId.equals(review.getUserId())) {
            BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(commentView.getContext());
            builder.setTitle(R.string.delete_comment_title);
            builder.setMessage(R.string.delete_comment_dialog);
            builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // The delete request carries both the review id and the comment id; the success
                // result object is not read.
                ReviewResolver.i(context).deleteReviewComment(review.getId(), comment.getId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                  @Override
                  public void onSuccess(Object result) {
                    BeatToast.makeText(context, R.string.delete_comment_success, Toast.LENGTH_SHORT).show();
                    // Removes this row's comment from the list, then redraws the list.
                    comments.remove(comment);
                    notifyDataSetChanged();
                  }

                  @Override
                  public void onError(Throwable error) {
                    BeatToast.makeText(context, R.string.delete_comment_fail, Toast.LENGTH_SHORT).show();
                  }
                });

                // The dialog closes as soon as the request is sent, before any result comes back.
                dialog.dismiss();
              }
            });
            builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            });
            builder.show();
          } else if (currentUserId.equals(comment.getUserId())) {
            BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(commentView.getContext());
            builder.setTitle(R.string.delete_comment_title);
            builder.setMessage(R.string.delete_comment_dialog);
            builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                ReviewResolver.i(context).deleteReviewComment(review.getId(), comment.getId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                  @Override
                  public void onSuccess(Object result) {
                    BeatToast.makeText(context, R.string.delete_comment_success, Toast.LENGTH_SHORT).show();
                    // List.remove(Object) removes the first element equal to this comment, then
                    // the list is redrawn without it.
                    comments.remove(comment);
                    notifyDataSetChanged();
                  }

                  @Override
                  public void onError(Throwable error) {
                    BeatToast.makeText(context, R.string.delete_comment_fail, Toast.LENGTH_SHORT).show();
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

          // Returns false on every path, so the press is never reported as consumed, even when a
          // dialog was shown.
          return false;
        }
      });
    }

    return commentView;
  }
}
