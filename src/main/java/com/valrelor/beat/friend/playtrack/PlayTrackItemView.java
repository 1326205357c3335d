/*
 * Shows one user's play-track row: profile photo and name, a circle marking whether the track is
 * playing, the track title, artist and cover, and an optional radio channel label. setPlayTrack
 * chooses between a placeholder layout and a full layout, inflating only when the kind changes,
 * then binds the user, track and channel data. Taps on the cover open track info. Taps on the info
 * area open track info or start radio playback, and may first pass through an adult verification
 * dialog. The owning list calls hideDivider on its last row.
 */
package com.valrelor.beat.friend.playtrack;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.home.HomeActivity;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.PlayTrackContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.widgets.AdultVerifyDialog;
import com.valrelor.beat.widgets.ProfileImageView;

public class PlayTrackItemView extends FrameLayout {
	private View contentLayout;
	
	private LinearLayout infoContainer;

	private ProfileImageView profileImageView;
	private View playingCircle;
	private TextView username;
	private TextView trackTitle;
	private TextView trackArtist;
	private TextView channelTv;
	private ImageView imgCoverArt;
	/**
	 * Points into whichever layout was inflated last, so hideDivider acts on the current row kind.
	 */
	public View divider;
	
	/**
	 * The click listeners read this field when the tap happens, not when they are created, so they
	 * always act on the most recently bound track.
	 */
	PlayTrackContent playTrack;
	/**
	 * Read by the info-area listener when tapped. It is an empty string when no user was bound,
	 * which selects the plain channel intent.
	 */
	String userId;
	
	/**
	 * -1 means no layout has been inflated yet, 0 the full row and 1 the placeholder. Later calls
	 * for the same kind of row reuse the views already found; the other kind replaces the layout.
	 */
	private int type = -1;
	
	public PlayTrackItemView(Context context) {
		this(context, null);
	}
	
    public PlayTrackItemView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }
    
    public PlayTrackItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setPlayTrack(PlayTrackContent playTrackContent, UserContent userContent, TrackContent track) {
    	playTrack = playTrackContent;
    	
		// A null entry or a track id of "0" gets the placeholder row and binds no user or track
		// data.
		if (playTrack == null || playTrack.getTrackId().equals("0")) {
	        // Repeated placeholder binds keep the existing layout; only a switch from the full
	        // row, or the first bind, inflates again.
	        if (type != 1) {
		        removeAllViews();
		        contentLayout = LayoutInflater.from(getContext()).inflate(R.layout.empty_play_track_item, this, true);
		        divider = contentLayout.findViewById(R.id.divider);
		    	type = 1;
	        }
			// Shown again on every bind because an earlier hideDivider call may have hidden it.
			divider.setVisibility(VISIBLE);
			
			return;
		}
		
        // The found child views are cached in fields, so later full-row binds reuse them without
        // inflating or searching again.
        if (type != 0) {
	        removeAllViews();
	        contentLayout = LayoutInflater.from(getContext()).inflate(R.layout.play_track_item, this, true);
	        profileImageView = (ProfileImageView)contentLayout.findViewById(R.id.profile_photo);
	        playingCircle = contentLayout.findViewById(R.id.playing_circle);
	        divider = contentLayout.findViewById(R.id.divider);
	        username = (TextView) contentLayout.findViewById(R.id.user_name);
	        infoContainer = (LinearLayout) contentLayout.findViewById(R.id.playing_track_info_container);
	        trackTitle = (TextView) contentLayout.findViewById(R.id.txt_track);
	        trackArtist = (TextView) contentLayout.findViewById(R.id.txt_artist);
	        channelTv = (TextView) contentLayout.findViewById(R.id.play_track_item_channel_tv);
	        imgCoverArt = (ImageView) contentLayout.findViewById(R.id.img_cover_art);
	    	type = 0;
        }
        
		playingCircle.setVisibility(VISIBLE);
		divider.setVisibility(VISIBLE);
		// The online drawable marks a track that is playing now; the offline drawable marks any
		// other track.
		if (playTrack.isPlaying()) {
			playingCircle.setBackgroundResource(R.drawable.circle_online);
		} else {
			playingCircle.setBackgroundResource(R.drawable.circle_offline);
		}
		
		// check tag whether this item is already set
		PlayTrackContent tagPT = (PlayTrackContent) getTag();
		// The tag is replaced only when the user id or track id differs. For example, an old tag
		// with user u1 and track t1, followed by a new object with u1 and t1, keeps the old tag
		// object.
		if (tagPT == null || !(tagPT.getUserId().equals(playTrack.getUserId())) || !(tagPT.getTrackId().equals(playTrack.getTrackId()))) {
			setTag(playTrack);
		}
		
		imgCoverArt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TrackInfoActivity.Companion.start(getContext(), playTrack.getTrackId());
			}
		});
		
		// With no user, the photo and name are cleared so a reused row shows nothing from its
		// previous user.
		if (userContent == null) {
			profileImageView.setUser(null);
			username.setText("");
			userId = "";
		} else {
			profileImageView.setUser(userContent);
			username.setText(userContent.getName());
			userId = userContent.getUserId();
		}
		// With no track, the info area loses its click listener, so tapping it does nothing.
		if (track == null) {
			trackTitle.setText("");
			trackArtist.setText("");
			imgCoverArt.setImageBitmap(null);
			infoContainer.setOnClickListener(null);
		} else {
			// Outside the global version, the advisory icon is drawn left of the title; a resource
			// id of 0 removes it.
			if (!BeatPreference.isGlobalVersion())
				trackTitle.setCompoundDrawablesWithIntrinsicBounds(track.isParentalAdvisory() ? R.drawable.icon_19_36 : 0, 0, 0, 0);
			trackTitle.setText(track.getName());
			trackArtist.setText(track.getCoverArtistNamesString());
			ImageHelper.displayAlbumCover(track, imgCoverArt);
	
			infoContainer.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					// Set on every tap, before the dialog is shown, even when the dialog is then
					// cancelled.
					BeatApp.isMusicExplicitPlay = true;
					final RadioChannel lastRadioChannel = playTrack.radioChannel;
					// Verification is requested only when all four hold: not the global version, a
					// parental-advisory track, no local audio, and UserService reports that
					// verification is needed.
					if(!BeatPreference.isGlobalVersion() && track.isParentalAdvisory() && !track.hasLocalAudio() && UserService.needVerification()) {
						final AdultVerifyDialog adultDialog = new AdultVerifyDialog() {
							@Override
							public void onSuccess() {
								// After verification succeeds, the same routing as the unverified
								// branch below is used.
								if (lastRadioChannel == null) {
									TrackInfoActivity.Companion.start(PlayTrackItemView.this.getContext(), playTrack.getTrackId());
								} else {
									// Channel id 33 with a known user builds the user-specific
									// intent with "157"; any other channel, or an empty userId,
									// uses the channel's own id. For example, id 33 with userId ""
									// takes the second form with "33".
									PlayTrackItemView.this.getContext().startActivity("33".equals(String.valueOf(playTrack.radioChannel.getId())) && !TextUtils.isEmpty(userId) ?
											HomeActivity.getIntentWithPlayRadio(PlayTrackItemView.this.getContext(), "157", userId, null, -1, track.getId()) :
												HomeActivity.getIntentWithPlayRadio(PlayTrackItemView.this.getContext(), String.valueOf(playTrack.radioChannel.getId()), -1, track.getId()));
								}
							}
							@Override
							public void onCancel() {
							}
						};
						// The cast requires the hosting context to be a BeatActivity.
						adultDialog.showDialog((BeatActivity)getContext());
					} else {
						if (lastRadioChannel == null) {
							TrackInfoActivity.Companion.start(getContext(), playTrack.getTrackId());
						} else {
							getContext().startActivity("33".equals(String.valueOf(playTrack.radioChannel.getId())) && !TextUtils.isEmpty(userId) ?
									HomeActivity.getIntentWithPlayRadio(getContext(), "157", userId, null, -1, track.getId()) :
										HomeActivity.getIntentWithPlayRadio(getContext(), String.valueOf(playTrack.radioChannel.getId()), -1, track.getId()));
						}
					}
				}
			});
		}
		
		RadioChannel channel = playTrack.radioChannel;
		// The label is hidden when there is no channel. Otherwise its text color comes from the
		// channel's color resource.
		if (channel == null) {
			channelTv.setVisibility(View.GONE);
		} else {
			channelTv.setVisibility(View.VISIBLE);
			channelTv.setText(channel.getName());
			channelTv.setTextColor(getContext().getResources().getColor(channel.getChannelColor()));
		}
    }

	public final void hideDivider() {
		// Before the first setPlayTrack the divider is still null, so this call does nothing.
		if (divider != null) {
			divider.setVisibility(GONE);
		}
	}
	
}
