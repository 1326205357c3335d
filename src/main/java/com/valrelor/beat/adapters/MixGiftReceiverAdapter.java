/*
 * Two-level list for a mix where each group is a user and its children are the tracks listed in
 * trackMap under that user's id. A group row shows the user's photo and name, a count line built
 * from the mix's track total and the user's child count, and the child count alone. Tapping a
 * group row toggles its expansion through the ExpandableListView that the caller passed in. Child
 * rows show cover, title and artists. Both levels use view holders stored in the row tag, and ids
 * are positions declared unstable.
 */
package com.valrelor.beat.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.widgets.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.List;

public final class MixGiftReceiverAdapter extends BaseExpandableListAdapter {
  private Context context;
  private MixContent mix;
  private List<UserContent> userList;
  /**
   * Keyed by user id; a user with no entry has zero children.
   */
  private Map<String, List<TrackContent>> trackMap;
  /**
   * Held so that a tap on a group row can expand or collapse that group.
   */
  private ExpandableListView listView;

  public MixGiftReceiverAdapter(Context context, MixContent mix, List<UserContent> userList, Map<String, List<TrackContent>> trackMap, ExpandableListView listView) {
    this.context = context;
    this.mix = mix;
    this.userList = userList;
    this.trackMap = trackMap;
    this.listView = listView;
  }

  @Override
  public int getGroupCount() {
    return userList.size();
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    UserContent user = userList.get(groupPosition);
    String userId = user.getUserId();

    List<TrackContent> tracks = trackMap.get(userId);

    // A missing entry counts as zero tracks rather than failing.
    return (tracks == null) ? 0 : tracks.size();
  }

  @Override
  public Object getGroup(int groupPosition) {
    return userList.get(groupPosition);
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return getChildTrack(groupPosition, childPosition);
  }

  private TrackContent getChildTrack(int groupPosition, int childPosition) {
    UserContent user = userList.get(groupPosition);
    String userId = user.getUserId();

    // For any non-null id the concatenated key equals userId, the same key that getChildrenCount
    // uses.
    List<TrackContent> tracks = trackMap.get("" + userId);
    // Null when the user has no entry in the map.
    return (tracks == null) ? null : tracks.get(childPosition);
  }

  @Override
  public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return childPosition;
  }

  @Override
  public boolean hasStableIds() {
    // Ids are positions, so they are declared unstable.
    return false;
  }

  @Override
  public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    UserContent user = userList.get(groupPosition);
    UserViewHolder userViewHolder;

    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(R.layout.track_buy_user_item, null);

      userViewHolder = new UserViewHolder();
      userViewHolder.profileImageView = (CircleImageView) convertView.findViewById(R.id.profile_photo);
      userViewHolder.usernameTextView = (TextView) convertView.findViewById(R.id.txt_username);
      userViewHolder.userHasCountTextView = (TextView) convertView.findViewById(R.id.txt_user_has_count);
      userViewHolder.countToBuyTextView = (TextView) convertView.findViewById(R.id.txt_count_to_buy);

      convertView.setTag(userViewHolder);
    } else {
      userViewHolder = (UserViewHolder) convertView.getTag();
    }

    ImageLoader.getInstance().displayImage(user.getPictureUrl(), userViewHolder.profileImageView);
    userViewHolder.usernameTextView.setText(user.getName());

    // Example: a mix of 10 tracks with 3 tracks listed for this user passes 10 and 7 to the format
    // string, and the third text shows 3.
    int unboughtSize = getChildrenCount(groupPosition);
    // The formatted string is parsed as HTML before it is shown.
    userViewHolder.userHasCountTextView.setText(Html.fromHtml(context.getString(R.string.user_has_count_txt, mix.getTracksCount(), mix.getTracksCount() - unboughtSize)));
    userViewHolder.countToBuyTextView.setText(String.format("%d", unboughtSize));

    // A fresh click listener is set on every bind, replacing the one left by the group this row
    // showed before.
    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Toggles: an expanded group collapses and a collapsed one expands.
        if (listView.isGroupExpanded(groupPosition)) {
          listView.collapseGroup(groupPosition);
        } else {
          listView.expandGroup(groupPosition);
        }
      }
    });

    return convertView;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    TrackContent track = getChildTrack(groupPosition, childPosition);
    TrackViewHolder trackViewHolder;

    // Group and child rows inflate different layouts, and each level is given only its own
    // recycled views, so the tag cast below matches.
    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(R.layout.track_buy_track_item, null);

      trackViewHolder = new TrackViewHolder();
      trackViewHolder.coverImageView = (ImageView) convertView.findViewById(R.id.img_cover_art);
      trackViewHolder.titleTextView = (TextView) convertView.findViewById(R.id.txt_track);
      trackViewHolder.artistTextView = (TextView) convertView.findViewById(R.id.txt_artist);

      convertView.setTag(trackViewHolder);
    } else {
      trackViewHolder = (TrackViewHolder) convertView.getTag();
    }

    ImageHelper.displayAlbumCover(track, trackViewHolder.coverImageView);
    trackViewHolder.titleTextView.setText(track.getName());
    trackViewHolder.artistTextView.setText(track.getCoverArtistNamesString());

    return convertView;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  /**
   * Same shape as the holder in MixBuyAdapter but a separate class, tied to child rows here.
   */
  final class TrackViewHolder {
    ImageView coverImageView;
    TextView titleTextView;
    TextView artistTextView;
  }

  /**
   * Holds a group row's photo and three text views between binds.
   */
  final class UserViewHolder {
    CircleImageView profileImageView;
    TextView usernameTextView;
    TextView userHasCountTextView;
    TextView countToBuyTextView;
  }
}
