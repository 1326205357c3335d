/*
 * Renders one entry of a news list, choosing its texts, profile image, cover art and heart count
 * from the entry's sort string. setNews is the entry point: it stores the news, builds the mix for
 * mix sorts, fills the views and, for three track-based sorts, starts a track lookup whose
 * callback fills the cover. The row and cover click listeners read the stored news and mix at
 * click time and pick a screen from the same sort string. setCurrentUser must run before setNews,
 * because several sorts compare ids against the current user.
 */
package com.valrelor.beat.widgets;

import com.valrelor.beat.utils.ExtensionsKt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.FollowActivity;
import com.valrelor.beat.activities.GiftReplyViewActivity;
import com.valrelor.beat.activities.LandingActivity;
import com.valrelor.beat.activities.MixReceivedActivity;
import com.valrelor.beat.activities.ReviewViewActivity;
import com.valrelor.beat.activities.musicinfo.MixInfoActivity;
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity;
import com.valrelor.beat.api.model.News;
import com.valrelor.beat.api.model.Review;
import com.valrelor.beat.api.model.Track;
import com.valrelor.beat.api.model.User;
import com.valrelor.beat.api.model.Voucher;
import com.valrelor.beat.booth.BoothActivity;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.home.HomeActivity;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.ReviewContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.utils.TextUtil;
import com.valrelor.beat.utils.TimeUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class NewsItemView extends RelativeLayout {
  // Maps a heart charge source to the string resource describing it
  private static Map<String, Integer> CHARGE_HEART_SOURCE = new HashMap<String, Integer>();

  static {
    // Keys are the source strings a charge_heart_news entry can carry; a source not listed here
    // gives an empty source text when that sort is bound.
    CHARGE_HEART_SOURCE.put("HEART_ORDER", R.string.charge_heart_source_heart_order);
    CHARGE_HEART_SOURCE.put("HEART_GIFT", R.string.charge_heart_source_heart_gift);
    CHARGE_HEART_SOURCE.put("LIKE_TRACK_COMMENT", R.string.charge_heart_source_like_track_comment);
    CHARGE_HEART_SOURCE.put("SIGNUP", R.string.charge_heart_source_sign_up);
    CHARGE_HEART_SOURCE.put("INVITATION", R.string.charge_heart_source_invitation);
    CHARGE_HEART_SOURCE.put("ACCEPTED_INVITATION", R.string.charge_heart_source_accept_invitation);
    CHARGE_HEART_SOURCE.put("QUEST_STAR_10", R.string.charge_heart_source_quest_star_10);
    CHARGE_HEART_SOURCE.put("QUEST_COMMENT_20", R.string.charge_heart_source_quest_comment_20);
    CHARGE_HEART_SOURCE.put("QUEST_ADDTOMIX_10", R.string.charge_heart_source_quest_add_to_mix_10);
    CHARGE_HEART_SOURCE.put("QUEST_ALARM_SETUP_50", R.string.charge_heart_source_quest_alarm_setup_50);
    CHARGE_HEART_SOURCE.put("QUEST_GOOGLE_PLAY_REVIEW_50", R.string.charge_heart_source_quest_google_play_review_50);
    CHARGE_HEART_SOURCE.put("QUEST_REVIEW", R.string.charge_heart_source_quest_review);
    CHARGE_HEART_SOURCE.put("QUEST_VISIT_DAILY_20", R.string.charge_heart_source_quest_visit_daily_20);
    CHARGE_HEART_SOURCE.put("IGAWORKS_REWARD", R.string.charge_heart_source_igaworks_reward);
    CHARGE_HEART_SOURCE.put("SHARE_CHANNEL", R.string.charge_heart_source_channel_share);
    CHARGE_HEART_SOURCE.put("SHARE_COMMENT_TO_SNS", R.string.charge_heart_source_share_comment_to_sns);
  }

  /**
   * Looked up once in the constructor from the inflated news_list_item layout and reused across
   * every setNews call.
   */
  private ProfileImageView profileImageView;
  private TextView newsContent;
  private TextView newsContentReview;
  private TextView txtReceivedHeart;
  private TextView newsCreatedAt;
  private View heartDivider;

  ImageView imgCoverArt;
  /**
   * Kept in a field so setNews can put it back on the cover, because two sorts replace the cover's
   * listener with one that opens their resolved track.
   */
  private OnClickListener coverClickListener;

  /**
   * Read by both click listeners at click time and compared by identity in lookup callbacks to
   * drop results for an entry no longer shown.
   */
  private News news;
  /**
   * Only used in setNews to choose between a transparent and a tinted background.
   */
  private boolean read = false;

  /**
   * Must be set through setCurrentUser before setNews for mix_favorite_news,
   * track_comment_favorite_news and review_comment_news, which compare its user id.
   */
  private UserContent currentUser;
  /**
   * Built in setNews only for mix_favorite_news and mix_sharing_news, and passed to
   * MixInfoActivity by both click listeners.
   */
  private MixContent mix;

  public NewsItemView(Context context) {
    this(context, null);
  }

  public NewsItemView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NewsItemView(final Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Inflating with attachToRoot true makes the layout's views children of this RelativeLayout,
    // so the lookups below find them.
    LayoutInflater.from(context).inflate(R.layout.news_list_item, this, true);

    profileImageView = (ProfileImageView) findViewById(R.id.profile_photo);
    newsContent = (TextView) findViewById(R.id.news_content);
    newsContentReview = (TextView) findViewById(R.id.news_content_comment);
    txtReceivedHeart = (TextView) findViewById(R.id.txt_received_heart);
    newsCreatedAt = (TextView) findViewById(R.id.news_created_at);
    imgCoverArt = (ImageView) findViewById(R.id.img_cover_art);
    heartDivider = findViewById(R.id.news_heart_divider);

    // Handles only three sorts; for any other sort a tap on the cover does nothing unless setNews
    // has put a track listener there.
    coverClickListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (news.getSort().equals("mix_favorite_news")) {
          MixInfoActivity.Companion.start(getContext(), mix);
        } else if (news.getSort().equals("mix_sharing_news")) {
          // An accepted share opens the mix; an unaccepted one opens the received-mix screen by
          // its sharing id instead.
          if (news.getAccepted()) {
            MixInfoActivity.Companion.start(getContext(), mix);
          } else {
            Intent intent = MixReceivedActivity.createViewIntent(news.getMixSharingId());
            getContext().startActivity(intent);
          }
        } else if (news.getSort().equals("track_comment_favorite_news")) {
          TrackInfoActivity.Companion.start(getContext(), news.getReview().getTrackId());
        }
      }
    };
    imgCoverArt.setOnClickListener(coverClickListener);

    // The null check lets a tap before the first setNews fall through without doing anything.
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (news != null) {
          String sort = news.getSort();
          if (sort.equals("new_follower_news")) {
            // Exactly one new follower opens that follower's booth; with more, the follow list of
            // the current user opens, and nothing happens if no current user resolves.
            if (news.getFollowerCount() == 1) {
              BoothActivity.start((FragmentActivity) getContext(), news.getFollowerRepresentative().getId());
            } else {
              UserContent user = UserResolver.create(getContext()).getCurrentUser();
              if (user != null) {
                FollowActivity.Companion.start(getContext(), user, 1);
              }
            }
          } else if (sort.equals("mix_favorite_news")) {
            MixInfoActivity.Companion.start(getContext(), mix);
          } else if (sort.equals("track_comment_favorite_news") || sort.equals("review_comment_news")) {
            // Both review sorts open the same screen; the boolean is true only for
            // review_comment_news.
            ReviewViewActivity.start(getContext(), news.getReviewId(), sort.equals("review_comment_news"));
          } else if (sort.equals("mix_sharing_reply_news")) {
            GiftReplyViewActivity.start(getContext(), news.getSender(), news.getReplyNote(), news.getReplyNoteStickerId());
          } else if (sort.equals("mix_sharing_news")) {
            if (news.getAccepted()) {
              MixInfoActivity.Companion.start(getContext(), mix);
            } else {
              Intent intent = MixReceivedActivity.createViewIntent(news.getMixSharingId());
              getContext().startActivity(intent);
            }
          } else if (sort.equals("track_received_news")) {
            Intent intent = HomeActivity.getMyProfileIntent(getContext(), "current_user", 1, 2);
            getContext().startActivity(intent);
          } else if (sort.equals("invitation_reward_news")) {
            Intent intent = new Intent(getContext(), LandingActivity.class);
            // With CLEAR_TOP and SINGLE_TOP an existing LandingActivity in the task is brought
            // back with the new intent instead of another one being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setData(Uri.parse("bpc://landing?type=skt"));
            getContext().startActivity(intent);
          }else if (sort.equals("default_news")) {
            // TextUtils.isEmpty covers both null and empty URLs, so such a default entry is not
            // clickable.
            if (!TextUtils.isEmpty(news.getUrl()) && getContext() != null) {
              Intent intent = LandingActivity.getLandingIntent(getContext(), Uri.parse(news.getUrl()));
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
              getContext().startActivity(intent);
            }
          }
        }
      }
    });
  }

  /**
   * Called for each bind of a possibly reused row, so each known sort sets the visibility of the
   * heart text, divider, cover and secondary text itself rather than relying on earlier state.
   */
  public void setNews(final News news, boolean read) {
    this.news = news;
    this.read = read;
    // Restores the shared cover listener, in case an earlier binding of this row left a track
    // listener from a lookup callback.
    imgCoverArt.setOnClickListener(coverClickListener);

    // Unread entries get the tinted background, read ones a transparent one.
    if (read) {
      setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
    } else {
      setBackgroundColor(getContext().getResources().getColor(R.color.default_alpha_divider));
    }

    String sort = this.news.getSort();
    if (sort.equals("mix_favorite_news")) {
      // Wraps the news's mix so its creator, name and cover URL feed the texts and image below.
      this.mix = new MixContent(this.news.getMix(), null, -1, null, null);
      txtReceivedHeart.setVisibility(View.GONE);
      heartDivider.setVisibility(View.GONE);
      imgCoverArt.setVisibility(View.VISIBLE);
      newsContentReview.setVisibility(View.VISIBLE);
      Spanned received;
      // A mix created by someone else names both the sender and the creator; the current user's
      // own mix names only the sender.
      if (!mix.getCreatedBy().equals(currentUser.getUserId())) {
        received = Html.fromHtml(String.format(getContext().getString(R.string.friend_likes_the_mix),
          this.news.getSender().getName(), this.news.getCreatorName()));
      } else {
        received = Html.fromHtml(String.format(getContext().getString(R.string.friend_likes_my_mix),
          this.news.getSender().getName()));
      }
      Spanned mixName = Html.fromHtml(String.format(getContext().getString(
        R.string.friend_add_review_content), this.mix.getName()));
      newsContent.setText(received);
      newsContentReview.setText(mixName);
      profileImageView.setUser(new UserContent(this.news.getSender()));
      ImageLoader.getInstance().displayImage(mix.getCoverUrl(), imgCoverArt);
    } else if (sort.equals("mix_sharing_news")) {
      this.mix = new MixContent(this.news.getMix(), null, -1, null, null);
      // An unaccepted share keeps the tinted background even when read is true, overriding the
      // choice made above.
      if(!this.news.getAccepted()) {
    	  setBackgroundColor(getResources().getColor(R.color.default_alpha_divider));
      }
      txtReceivedHeart.setVisibility(View.GONE);
      heartDivider.setVisibility(View.GONE);
      imgCoverArt.setVisibility(View.VISIBLE);
      newsContentReview.setVisibility(View.GONE);
      Spanned received = Html.fromHtml(String.format(getContext().getString(R.string.friend_sharing_the_mix),
    		  this.news.getSender().getName(), mix.getName()));
      newsContent.setText(received);
      profileImageView.setUser(new UserContent(this.news.getSender()));
      ImageLoader.getInstance().displayImage(mix.getCoverUrl(), imgCoverArt);
    } else if ("new_follower_news".equals(sort)) {
      txtReceivedHeart.setVisibility(View.GONE);
      heartDivider.setVisibility(View.GONE);
      imgCoverArt.setVisibility(View.GONE);
      newsContentReview.setVisibility(View.GONE);
      User user = news.getFollowerRepresentative();
      profileImageView.setUser(new UserContent(user));
      // The text names the representative follower plus the count of the others, so 5 followers
      // show that name and 4.
      if (news.getFollowerCount() > 1) {
        Spanned text = Html.fromHtml(getContext().getString(R.string.news_new_follwer, user.getName(), news.getFollowerCount() - 1));
        newsContent.setText(text);
      } else {
        Spanned text = Html.fromHtml(getContext().getString(R.string.news_new_follwer_single, user.getName()));
        newsContent.setText(text);
      }
    } else if ("track_comment_favorite_news".equals(sort)) {
      txtReceivedHeart.setVisibility(View.GONE);
      heartDivider.setVisibility(View.GONE);
      imgCoverArt.setVisibility(View.VISIBLE);
      newsContentReview.setVisibility(View.VISIBLE);
      User user = news.getUser();
      Review review = news.getReview();
      profileImageView.setUser(new UserContent(user));
      // The cover loads asynchronously once the track resolves. On error, the cover stays empty.
      imgCoverArt.setImageDrawable(null);
      // The callback compares the stored news by identity: if the row was rebound before the
      // lookup returned, the result is ignored so the cover never lands on the wrong entry.
      TrackResolver.create(getContext()).getTrackByTrackId(news.getReview().getTrackId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
        @Override
        public void onSuccess(Object resultObject) {
          if (NewsItemView.this.news != news) {
            return;
          }
          ImageHelper.displayAlbumCover((TrackContent) resultObject, imgCoverArt);
        }

        @Override
        public void onError(Throwable e) {

        }
      });
      // If the current user wrote the review, the title names only the liker; otherwise it names
      // the liker and the reviewer.
      boolean myReview = currentUser.getUserId().equals(review.getUserId());
      // The review body goes through ReviewContent.convertFormattedBody before being placed in the
      // HTML template.
      String reviewText = ReviewContent.convertFormattedBody(review.getBody());
      Spanned reviewTitle;
      if (myReview) {
        reviewTitle = Html.fromHtml(getContext().getString(R.string.news_review_like_single, user.getName()));
      } else {
        reviewTitle = Html.fromHtml(getContext().getString(R.string.news_review_like_single_a_to_b, user.getName(), news.getReviewerName()));
      }
      // friend_add_review_content is the shared template for the secondary line, also used for mix
      // names, reply notes, comments and track messages.
      Spanned reviewBody = Html.fromHtml(String.format(getContext().getString(R.string.friend_add_review_content), reviewText));

      newsContent.setText(reviewTitle);
      newsContentReview.setText(reviewBody);

    } else if (sort.equals("mix_sharing_reply_news")) {
      txtReceivedHeart.setVisibility(View.GONE);
      heartDivider.setVisibility(View.GONE);
      newsContentReview.setVisibility(View.VISIBLE);
      imgCoverArt.setVisibility(View.GONE);
      UserContent mixSender = new UserContent(news.getSender());
      profileImageView.setUser(mixSender);
      Spanned received = Html.fromHtml(getContext().getString(R.string.news_gift_reply, mixSender.getName()));
      String replyNote = this.news.getReplyNote();
      Spanned reviewBody = Html.fromHtml(String.format(getContext().getString(R.string.friend_add_review_content), replyNote));
      newsContent.setText(received);
      newsContentReview.setText(reviewBody);
    } else if (sort.equals("given_heart_news")) {
      txtReceivedHeart.setVisibility(View.VISIBLE);
      heartDivider.setVisibility(View.VISIBLE);
      newsContentReview.setVisibility(View.GONE);
      imgCoverArt.setVisibility(View.GONE);
      UserContent heartSender = new UserContent(news.getHeartSender());
      profileImageView.setUser(heartSender);
      Spanned received = Html.fromHtml(getContext().getString(R.string.friend_give_you_heart, heartSender.getName()));
      newsContent.setText(received);
      // The count is shown with a plus sign, so 3 hearts show as "+3".
      txtReceivedHeart.setText("+" + news.getHeartCount());
    } else if (sort.equals("charge_heart_news")) {
      txtReceivedHeart.setVisibility(View.VISIBLE);
      heartDivider.setVisibility(View.VISIBLE);
      newsContentReview.setVisibility(View.GONE);
      imgCoverArt.setVisibility(View.GONE);
      String source = this.news.getSource();
      // An unmapped or missing source yields null here, which the next line turns into an empty
      // source text instead of a resource lookup.
      Integer res = CHARGE_HEART_SOURCE.get(source);
      String sourceText = res == null ? "" : getContext().getString(res);
      Spanned received = Html.fromHtml(getContext().getString(R.string.heart_charged, sourceText));
      newsContent.setText(received);
      txtReceivedHeart.setText("+" + news.getHeartCount());

      // The profile image is set only when the entry has a heart sender.
      if (news.getHeartSender() != null) {
        UserContent heartSender = new UserContent(news.getHeartSender());
        profileImageView.setUser(heartSender);
      }
    } else if (sort.equals("review_comment_news")) {
      txtReceivedHeart.setVisibility(View.GONE);
      heartDivider.setVisibility(View.GONE);
      imgCoverArt.setVisibility(View.VISIBLE);
      newsContentReview.setVisibility(View.VISIBLE);
      final User user = news.getUser();
      Review review = news.getReview();
      profileImageView.setUser(new UserContent(user));
      // Like the lookup above, a stale result is dropped; a fresh one sets the cover and replaces
      // the cover listener with one that opens the resolved track.
      TrackResolver.create(getContext()).getTrackByTrackId(news.getReview().getTrackId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
        @Override
        public void onSuccess(Object resultObject) {
          if (NewsItemView.this.news != news) {
            return;
          }
          final TrackContent content = (TrackContent) resultObject;
          ImageLoader.getInstance().displayImage(content.getAlbumArtUri(), imgCoverArt);
          imgCoverArt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              TrackInfoActivity.Companion.start(getContext(), content.getId());
            }
          });
        }

        @Override
        public void onError(Throwable e) {

        }
      });

      // Three titles: the current user wrote the review, the commenter commented on their own
      // review, or the commenter and the reviewer are named separately.
      boolean myReview = currentUser.getUserId().equals(review.getUserId());
      boolean myComment = review.getUserId().equals(user.getId());
      Spanned reviewTitle;
      if (myReview) {
        reviewTitle = Html.fromHtml(getContext().getString(R.string.news_commented_at_review, user.getName()));
      } else {
        if (myComment) {
          reviewTitle = Html.fromHtml(getContext().getString(R.string.news_commented_at_his_review, user.getName()));
        } else {
          reviewTitle = Html.fromHtml(getContext().getString(R.string.news_commented_at_others_review, user.getName(), news.getReviewerName()));
        }
      }
      String commentBody = news.getComment().getBody();
      Spanned commentText = Html.fromHtml(String.format(getContext().getString(R.string.friend_add_review_content), commentBody));
      newsContent.setText(reviewTitle);
      newsContentReview.setText(commentText);
    } else if (sort.equals("track_received_news")) {
      txtReceivedHeart.setVisibility(View.GONE);
      heartDivider.setVisibility(View.GONE);
      imgCoverArt.setVisibility(View.VISIBLE);
      newsContentReview.setVisibility(View.VISIBLE);
      User user = news.getSender();
      Track track = news.getTrack();
      profileImageView.setUser(new UserContent(user));
      // Resolves the received track by id, then shows its album art and makes the cover open that
      // track, unless the row has been rebound meanwhile.
      TrackResolver.create(getContext()).getTrackByTrackId(track.getId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
        @Override
        public void onSuccess(Object resultObject) {
          if (NewsItemView.this.news != news) {
            return;
          }
          final TrackContent trackContent = (TrackContent) resultObject;
          ImageLoader.getInstance().displayImage(trackContent.getAlbumArtUri(), imgCoverArt);
          imgCoverArt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              TrackInfoActivity.Companion.start(getContext(), trackContent.getId());
            }
          });
        }

        @Override
        public void onError(Throwable e) {
        }
      });

      Spanned reviewTitle;
      // The title names the sender, and the message body of the news becomes the secondary line.
      reviewTitle = Html.fromHtml(getContext().getString(R.string.news_track_received, user.getName()));
      String commentBody = news.getBody();
      Spanned commentText = Html.fromHtml(String.format(getContext().getString(R.string.friend_add_review_content), commentBody));
      newsContent.setText(reviewTitle);
      newsContentReview.setText(commentText);
    } else if (sort.equals("charge_voucher_news")) {
      txtReceivedHeart.setVisibility(View.GONE);
      heartDivider.setVisibility(View.GONE);
      imgCoverArt.setVisibility(View.GONE);
      newsContentReview.setVisibility(View.GONE);
      // The voucher's name fills the charged text, and the heart sender supplies the profile
      // image.
      Voucher voucher = news.getVoucher();
      Spanned received = Html.fromHtml(getContext().getString(R.string.voucher_charged, voucher.getName()));
      newsContent.setText(received);

      UserContent heartSender = new UserContent(news.getHeartSender());
      profileImageView.setUser(heartSender);
    } else if ("default_news".equals(sort)) {
      txtReceivedHeart.setVisibility(View.GONE);
      heartDivider.setVisibility(View.GONE);
      imgCoverArt.setVisibility(View.GONE);
      newsContentReview.setVisibility(View.GONE);
      // The profile image is set only when the entry has a sender.
      if (news.getSender() != null) {
        UserContent heartSender = new UserContent(news.getSender());
        profileImageView.setUser(heartSender);
      }

      // A non-empty title is wrapped in a fixed-color font tag and followed by a space ahead of
      // the message; an empty or missing title adds nothing.
      String title = news == null || TextUtils.isEmpty(news.getTitle()) ? "" : "<font color=#ffa633>" + news.getTitle() + "</font> ";
      // The message passes through TextUtil.convertFormattedBody before the HTML is parsed.
      Spanned received = Html.fromHtml(title + TextUtil.convertFormattedBody(news.getMessage()));
      newsContent.setText(received);
    } else if ("invitation_reward_news".equals(sort)) {
      txtReceivedHeart.setVisibility(View.GONE);
      heartDivider.setVisibility(View.GONE);
      imgCoverArt.setVisibility(View.GONE);
      newsContentReview.setVisibility(View.GONE);
      if (news.getSender() != null) {
        UserContent heartSender = new UserContent(news.getSender());
        profileImageView.setUser(heartSender);
      }

      // This sort shows only a fixed string resource and reads no text from the news.
      Spanned received = Html.fromHtml(getContext().getString(R.string.news_skt_datafree_title));
      newsContent.setText(received);
    } else {
      // Unknown sorts are logged and show the need_upgrade text; the visibility of the optional
      // views is left as it was.
      Log.e("NewsItemView", "Unsupported news sort=" + sort);
      newsContent.setText(R.string.need_upgrade);
    }

    // Runs for every sort, unknown ones included, showing the time elapsed since the news's
    // updatedAt.
    Calendar updatedAt = Calendar.getInstance();
    updatedAt.setTime(this.news.getUpdatedAt());
    newsCreatedAt.setText(TimeUtil.elapsedTimeString(updatedAt.getTime()));
  }

  /**
   * Needs to be called before setNews, since binding reads this user's id for some sorts.
   */
  public void setCurrentUser(UserContent currentUser) {
    this.currentUser = currentUser;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Paired with unregister in onDetachedFromWindow, so the registration lasts only while the
    // view is attached.
    ExtensionsKt.register(this, true);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Undoes the registration made in onAttachedToWindow.
    ExtensionsKt.unregister(this);
  }
}
