/*
 * Shares a track, album or radio channel through a chosen app and logs a social analytics event
 * for it. The constructor that is called sets type, and type picks the branch that startShare
 * runs. For the com.facebook.katana tag the share helper is called at once with an empty message
 * and link. For any other tag the code first asks the server for a link message, passing a
 * tracking tag from getMatTagWithoutField, and shares only when that request succeeds. If a tag
 * other than com.facebook.katana names an app that is not installed, the user is asked to install
 * it instead.
 */
package com.valrelor.beat.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.apptracker.AbstractAppTrackerHelper;
import com.valrelor.beat.helpers.ga.GAHelper;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.provider.contents.AlbumContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.widgets.BeatToastDialog;

public final class SnsShareStarter {
	Context context;
	AlbumContent album;
	TrackContent track;
	RadioChannel channel;
	/**
	 * Stays "track" only with the track constructor, because the other two overwrite it. Any other
	 * value would match no branch in startShare, so nothing is shared and no event is sent.
	 */
	private String type = "track";

	public SnsShareStarter(final Context c, final TrackContent t) {
		context = c;
		track = t;
	}

	public SnsShareStarter(final Context c, final RadioChannel t) {
		type = "channel";
		context = c;
		channel = t;
	}

	public SnsShareStarter(final Context c, final AlbumContent a) {
		type = "album";
		context = c;
		album = a;
	}

	/**
	 * method is sent with the link-message request, tag is the app package name used for the
	 * install check and the tracking tag, and message is the text handed to the share helper on
	 * the non-com.facebook.katana path.
	 */
	public final static class ShareItem {
		public String method, tag, message;
		public ShareItem(final String method, final String tag, final String message) {
			this.method = method;
			this.tag = tag;
			this.message = message;
		}
	}

	public final void startShare(final ShareItem item) {
		// com.facebook.katana skips the install check, so that tag always enters the share branch.
		if("com.facebook.katana".equals(item.tag) || SnsShareHelper.isAppInstalled(context, item.tag)) {
			String action = "", label = "";
			if("track".equals(type)) {
				action = "share music";
				// Gives "/Song/<artist>/<album>/<track>", where each segment comes from
				// getNameUnderBarIdString with a name and its id.
				label = "/Song/" + GAHelper.getNameUnderBarIdString(track.getArtistName(), track.getArtistId()) + "/" + GAHelper.getNameUnderBarIdString(track.getAlbumName(), track.getAlbumId()) + "/" + GAHelper.getNameUnderBarIdString(track.getName(), track.getId());
				if("com.facebook.katana".equals(item.tag)) {
					SnsShareHelper.getInstance().shareTrack(context, "com.facebook.katana", "", "", track);
				} else {
					// An app missing from the TRACK_SHARE list gets an empty tracking tag, and the
					// request is still sent.
					final String mat_tag = AbstractAppTrackerHelper.getMatTagWithoutField("TRACK_SHARE", item.tag);
					BeatApp.getInstance().then(new MusicService(context).getTrackLinkMessage(track.getId(), item.method, mat_tag), new CompleteCallback() {
						@Override
						protected final void onSuccess(Object data) {
							Pair<String, String> linkMessage = (Pair<String, String>) data;
							// Returns silently, with no share and no toast, when the pair is null
							// or both parts are empty. Only second is passed on as the link.
							if(linkMessage == null || TextUtils.isEmpty(linkMessage.first) && TextUtils.isEmpty(linkMessage.second)) return;
							SnsShareHelper.getInstance().shareTrack(context, item.tag, item.message, linkMessage.second, track);
						}
						@Override
						protected final void onError(Throwable e) {
							super.onError(e);
							BeatToastDialog.showError(R.string.error_on_server);
						}
					});
				}
			} else if("album".equals(type)) {
				action = "share album";
				label = "/Album/" + GAHelper.getNameUnderBarIdString(album.getArtistName(), album.getArtistId()) + "/" + GAHelper.getNameUnderBarIdString(album.getName(), album.getAlbumId());
				if("com.facebook.katana".equals(item.tag)) {
					SnsShareHelper.getInstance().shareAlbum(context, "com.facebook.katana", "", "", album);
				} else {
					final String mat_tag = AbstractAppTrackerHelper.getMatTagWithoutField("ALBUM_SHARE", item.tag);
					BeatApp.getInstance().then(new MusicService(context).getAlbumLinkMessage(album.getAlbumId(), item.method, mat_tag), new CompleteCallback() {
						@Override
						protected final void onSuccess(Object data) {
							// The album request returns a plain String, while the track and
							// channel requests return a Pair.
							String linkMessage = (String) data;
							if(linkMessage == null || linkMessage.isEmpty()) return;
							SnsShareHelper.getInstance().shareAlbum(context, item.tag, item.message, linkMessage, album);
						}
						@Override
						protected final void onError(Throwable e) {
							super.onError(e);
							BeatToastDialog.showError(R.string.error_on_server);
						}
					});
				}
			} else if("channel".equals(type)) {
				action = "share channel";
				label = "/Radio/" + GAHelper.getNameUnderBarIdString(channel.getName(), channel.getId());
				if("com.facebook.katana".equals(item.tag)) {
					// item.tag can only be com.facebook.katana here, so this matches the literal
					// used in the other two branches.
					SnsShareHelper.getInstance().shareChannel(context, item.tag, "", "", channel);
				} else {
					final String mat_tag = AbstractAppTrackerHelper.getMatTagWithoutField("CHANNEL_SHARE", item.tag);
					BeatApp.getInstance().then(new RadioService(context).getChannelLinkMessage(channel.getId(), item.method, mat_tag), new CompleteCallback() {
						@Override
						protected final void onSuccess(Object data) {
							Pair<String, String> linkMessage = (Pair<String, String>) data;
							if(linkMessage == null || TextUtils.isEmpty(linkMessage.first) && TextUtils.isEmpty(linkMessage.second)) return;
							SnsShareHelper.getInstance().shareChannel(context, item.tag, item.message, linkMessage.second, channel);
						}
						@Override
						protected final void onError(Throwable e) {
							super.onError(e);
							BeatToastDialog.showError(R.string.error_on_server);
						}
					});
				}
			}
			// Runs right after the request is started, not after it finishes, so the event is
			// logged even if the server call fails later. Both strings are empty only when type
			// matched no branch.
			if(!TextUtils.isEmpty(action) && !TextUtils.isEmpty(label)) GAHelper.getInstance().sendEvent(GAHelper.getInstance().lastScreenName, GAValue.EVENT_CATEGORY.SOCIAL, action, label, GAHelper.NO_EVENT_VALUE, 0);
		} else {
			SnsShareHelper.askInstallSNS(context, item.tag);
		}
	}
}
