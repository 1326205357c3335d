/*
 * Routes share requests for tracks, albums, radio channels and BeatV videos to a social app chosen
 * by its Android package name. Each public share method switches on the package name and hands
 * text, URLs or content objects to a per-service helper. Facebook goes through the SDK share
 * dialog, KakaoTalk through KakaoLink messages with app buttons, Instagram through a framed image
 * file, Twitter and the generic case through plain-text ACTION_SEND, and Band through a
 * custom-scheme VIEW intent. Track, album and BeatV shares then post a share log. The static
 * members check whether a target app is installed and offer its store page when it is missing.
 */
package com.valrelor.beat.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.BeatV;
import com.valrelor.beat.api.model.FbAppShareLink;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioChannelCover;
import com.valrelor.beat.api.services.BeatVService;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.caches.CacheUtil;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.AlbumContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.SocialResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.widgets.BeatAlertDialog;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.kakao.kakaolink.AppActionBuilder;
import com.kakao.kakaolink.AppActionInfoBuilder;
import com.kakao.kakaolink.KakaoLink;
import com.kakao.kakaolink.KakaoTalkLinkMessageBuilder;
import com.kakao.util.KakaoParameterException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class SnsShareHelper {

    /**
     * Maps short service keys to package names, the same strings that isAppInstalled,
     * askInstallSNS and the share switches compare against. The "etc" key maps to the sentinel "ET
     * CETERA" rather than a real package.
     */
    public static final Map<String, String> packageNameMap;

    static {
        Map<String, String> map = new HashMap<>();
        map.put("facebook", "com.facebook.katana");
        map.put("instagram", "com.instagram.android");
        map.put("kakao", "com.kakao.talk");
        map.put("twitter", "com.twitter.android");
        map.put("band", "com.nhn.android.band");
        map.put("etc", "ET CETERA");
        // Wrapped as unmodifiable so no caller can change this shared static table.
        packageNameMap = Collections.unmodifiableMap(map);
    }

    /**
     * Returns true for the "ET CETERA" sentinel without asking the system, so the generic route
     * always counts as available. For any other package, a null PackageManager or a package with
     * no launch intent gives false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        if ("ET CETERA".equals(packageName)) {
            return true;
        }

        final PackageManager pm = context.getPackageManager();
        return pm != null && pm.getLaunchIntentForPackage(packageName) != null;
    }

    /**
     * Builds a message only for the five known packages. Facebook, Instagram and Kakao use
     * sns_install_notice and Twitter and Band use sns_install_notice_2, each formatted with the
     * service's display name. Any other package, including the sentinel, leaves message null, so
     * no dialog is shown.
     */
    public static void askInstallSNS(final Context context, final String packageName) {
        String message = null;
        if ("com.facebook.katana".equals(packageName)) {
            message = context.getString(R.string.sns_install_notice, context.getString(R.string.sns_facebook));
        } else if ("com.twitter.android".equals(packageName)) {
            message = context.getString(R.string.sns_install_notice_2, context.getString(R.string.sns_twitter));
        } else if ("com.instagram.android".equals(packageName)) {
            message = context.getString(R.string.sns_install_notice, context.getString(R.string.sns_instagram));
        } else if ("com.nhn.android.band".equals(packageName)) {
            message = context.getString(R.string.sns_install_notice_2, context.getString(R.string.sns_band));
        } else if ("com.kakao.talk".equals(packageName)) {
            message = context.getString(R.string.sns_install_notice, context.getString(R.string.sns_kakao));
        }
        if (!TextUtils.isEmpty(message)) {
            final BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(context);
            builder.setMessage(message)
                    .setPositiveButton(R.string.dialog_yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface,
                                        int i) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // NEW_TASK is needed because context may not be an Activity,
                                    // and starting an activity from a non-Activity context
                                    // requires it.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setData(Uri.parse("market://details?id=" + packageName));
                                    context.startActivity(intent);
                                    dialogInterface.dismiss();
                                }
                            })
                    .setNeutralButton(R.string.dialog_no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // "No" only closes the dialog and starts nothing.
                                    dialogInterface.dismiss();
                                }
                            })
                    .show();
        }
    }

    private static SnsShareHelper instance;
    /**
     * Creates the instance on the first call and returns the same object afterwards, so its slogan
     * text and the Kakao helper's cached user last as long as the process.
     */
    public static SnsShareHelper getInstance() {
        if (instance == null) {
            instance = new SnsShareHelper();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private SnsShareHelper() {}

	/**
	 * Read once from the app resources when the singleton is built; later calls reuse this string.
	 */
	private String beatPhrase = BeatApp.getInstance().getResources().getString(R.string.slogan);
	private String instagramFooter = String.format("\n" + "#beatradio #instamusic " + "\n" + "%s @beatmusicplayer" + "\n", beatPhrase);

    /**
     * Twitter, Etc and Band are static nested classes with static send methods, so their instances
     * are only call targets. The other three are inner classes that read this instance's
     * beatPhrase and instagramFooter.
     */
    private InstagramShare instagramShare = new InstagramShare();
    private FacebookShare facebookShare = new FacebookShare();
    private TwitterShare twitterShare = new TwitterShare();
    private KakaoShare kakaoShare = new KakaoShare();
    private BandShare bandShare = new BandShare();
    private EtcShare etcShare = new EtcShare();

    /**
     * The Facebook branch first calls getFacebookAppShareLinkSync with kind "track" and shows the
     * share-fail toast if it returns null. Twitter gets no user comment. Band and the default
     * route get comment, "Artist - Title" and URL on separate lines.
     */
    public void shareTrack(Context context, String packageName, String userComment, String playEntryUrl, TrackContent track) {
		switch (packageName) {
			case "com.facebook.katana":
                FbAppShareLink facebookAppShareLink = SocialResolver.i(context).getFacebookAppShareLinkSync("track", track.getId());
                if (facebookAppShareLink != null) {
                    facebookShare.sendTrack(context, track, facebookAppShareLink);
                } else {
                    BeatToastDialog.showError(context.getString(R.string.share_fail));
                }
				break;
			case "com.kakao.talk":
                kakaoShare.sendTrack(context, userComment, playEntryUrl, track);
				break;
			case "com.twitter.android":
                // The Twitter text carries the "#nowplaying" prefix and no comment, e.g.
                // "#nowplaying Artist - Song\n" followed by the URL.
                twitterShare.send(context, trackToString(track, true) + "\n" + playEntryUrl);
				break;
			case "com.instagram.android":
                instagramShare.sendTrack(context, userComment, track);
				break;
			case "com.nhn.android.band":
                // BandShare takes the URL twice: once inside the post text and once on its own,
                // where it becomes the route parameter.
                bandShare.send(context, userComment + "\n" + trackToString(track, false) + "\n" + playEntryUrl, playEntryUrl);
				break;
			default:
                // Handles the "ET CETERA" sentinel and any package not matched above by opening
                // the system chooser.
                etcShare.send(context, userComment + "\n" + trackToString(track, false) + "\n" + playEntryUrl);
				break;
		}
        // Runs after every branch, including ones that only showed an error toast. The null
        // callback means the log result is not handled. getServiceName turns the package into the
        // logged service name.
        BeatApp.getInstance().then(new MusicService(context).sendTrackShareLog(track.getId(), getServiceName(packageName)), null);
    }

	/**
	 * Same routing as shareTrack, keyed by the album id and formatted with albumToString. The
	 * Facebook link lookup uses kind "album".
	 */
	public void shareAlbum(Context context, String packageName, String userComment, String playEntryUrl, AlbumContent albumContent) {
		switch (packageName) {
			case "com.facebook.katana":
				FbAppShareLink facebookAppShareLink = SocialResolver.i(context).getFacebookAppShareLinkSync("album", albumContent.getAlbumId());
				if (facebookAppShareLink != null) {
                    facebookShare.sendAlbum(context, albumContent, facebookAppShareLink);
				} else {
                    BeatToastDialog.showError(context.getString(R.string.share_fail));
				}
				break;
			case "com.kakao.talk":
                kakaoShare.sendAlbum(context, userComment, playEntryUrl, albumContent);
				break;
			case "com.twitter.android":
                twitterShare.send(context, albumToString(albumContent, true) + "\n" + playEntryUrl);
				break;
			case "com.instagram.android":
                instagramShare.sendAlbum(context, userComment, albumContent);
				break;
			case "com.nhn.android.band":
                bandShare.send(context, userComment + "\n" + albumToString(albumContent, false) + "\n" + playEntryUrl, playEntryUrl);
				break;
			default:
                etcShare.send(context, userComment + "\n" + albumToString(albumContent, false) + "\n" + playEntryUrl);
				break;
		}
        // Album shares go through sendTrackShareLog too, with the album id passed where a track id
        // would go.
        BeatApp.getInstance().then(new MusicService(context).sendTrackShareLog(albumContent.getAlbumId(), getServiceName(packageName)), null);
	}

    /**
     * The Facebook branch passes the link lookup result on even when it is null, because
     * FacebookShare.sendChannel checks for null itself. This method posts no share log.
     */
    public void shareChannel(Context context, String packageName, @Nullable String userComment, @Nullable String playEntryUrl, RadioChannel radioChannel) {
		switch (packageName) {
			case "com.facebook.katana":
                // The channel id is an int, so it is turned into a string for the lookup.
                FbAppShareLink facebookAppShareLink = SocialResolver.i(context).getFacebookAppShareLinkSync("channel", Integer.toString(radioChannel.getId()));
                facebookShare.sendChannel(context, radioChannel, facebookAppShareLink);
				break;
			case "com.kakao.talk":
                kakaoShare.sendChannel(context, userComment, playEntryUrl, radioChannel);
				break;
			case "com.twitter.android":
                twitterShare.send(context, channelToString(radioChannel, true) + "\n" + playEntryUrl);
				break;
			case "com.instagram.android":
                instagramShare.sendChannel(context, userComment, radioChannel);
				break;
			case "com.nhn.android.band":
                bandShare.send(context, userComment + "\n" + channelToString(radioChannel, false) + "\n" + playEntryUrl, playEntryUrl);
				break;
			default:
                etcShare.send(context, userComment + "\n" + channelToString(radioChannel, false) + "\n" + playEntryUrl);
				break;
		}
	}

    /**
     * Every branch builds its text from category and title, e.g. "Live - Song" plus a newline and
     * the share URL. Facebook, Kakao and Instagram receive the BeatV object itself, and no
     * share-link lookup is made. The share is logged through BeatVService.
     */
    public void shareBeatV(Context context, String packageName, BeatV beatV) {
		switch (packageName) {
			case "com.facebook.katana":
                facebookShare.sendBeatV(context, beatV);
				break;
			case "com.kakao.talk":
                kakaoShare.sendBeatV(context, beatV);
				break;
			case "com.twitter.android":
                twitterShare.send(context, (beatV.getCategory() + " - " + beatV.getTitle()) + "\n" + beatV.getShareUrl());
				break;
			case "com.instagram.android":
                instagramShare.sendBeatV(context, beatV);
				break;
			case "com.nhn.android.band":
                bandShare.send(context, (beatV.getCategory() + " - " + beatV.getTitle()) + "\n" + beatV.getShareUrl(), beatV.getShareUrl());
				break;
			default:
                etcShare.send(context, (beatV.getCategory() + " - " + beatV.getTitle()) + "\n" + beatV.getShareUrl());
				break;
		}

        BeatApp.getInstance().then(new BeatVService(context).logBeatVShare(beatV.getId(), getServiceName(packageName)), null);
    }

    /**
     * Only four packages get their own name. Band and any unrecognized package end on "etc", and
     * the explicit sentinel check returns the same "etc" as the final default.
     */
    private static String getServiceName(String packageName) {
        return "com.facebook.katana".equals(packageName) ? "facebook"
                : "com.twitter.android".equals(packageName) ? "twitter"
                : "com.instagram.android".equals(packageName) ? "instagram"
                : "com.kakao.talk".equals(packageName) ? "kakao"
                : "ET CETERA".equals(packageName) ? "etc"
                : "etc";
    }

	/**
	 * Builds "Artist - Title", optionally prefixed with "#nowplaying ". An empty artist drops the
	 * artist and its separator. An empty title leaves the separator in place, so artist "A" with
	 * an empty title gives "A - ".
	 */
	private static String trackToString(TrackContent track, boolean withNowplaying) {
		String artistName = track.getArtistName();
		String trackName = track.getName();
        String trackStr = "";
		if (withNowplaying) {
			trackStr = "#nowplaying ";
		}

		if (!TextUtils.isEmpty(artistName)) {
			trackStr += artistName + " - ";
		}

		if (!TextUtils.isEmpty(trackName)) {
			trackStr = trackStr + trackName;
		}

		return trackStr;
	}

    /**
     * Same rules as trackToString, applied to an album's artist and name.
     */
    private static String albumToString(AlbumContent album, boolean withNowplaying) {
        String artistName = album.getArtistName();
        String albumName = album.getName();
        String albumStr = "";
        if (withNowplaying) {
            albumStr = "#nowplaying ";
        }

        if (!TextUtils.isEmpty(artistName)) {
            albumStr += artistName + " - ";
        }

        if (!TextUtils.isEmpty(albumName)) {
            albumStr += albumName;
        }
        return albumStr;
    }

    /**
     * Unlike the track and album forms, the channel name is appended with no emptiness check.
     */
    private static String channelToString(RadioChannel channel, boolean withNowplaying) {
        String channelStr = "";
        if (withNowplaying) {
            channelStr = "#nowplaying ";
        }

        channelStr += channel.getName();
        return channelStr;
    }

	/**
     * {@link com.kakao.kakaolink.AppActionBuilder}
     * {@link com.kakao.kakaolink.AppActionInfoBuilder}<br/><br/>
     *
     * {@link com.kakao.kakaolink.KakaoTalkLinkMessageBuilder}<br/><br/>
     *
     * {@link com.kakao.kakaolink.KakaoLink}
	 */
    final class KakaoShare {

        /**
         * Filled on the first getUserId call and kept afterwards, so every later Kakao share
         * reuses the same UserContent.
         */
        private UserContent user;
        /**
         * Resolves the current user only once and returns that user's id on every call.
         */
        String getUserId(Context context) {
            if (user == null) {
                user = UserResolver.i(context).getCurrentUser();
            }
            return user.getUserId();
        }

        /**
         * The message holds: the comment, slogan and "Artist - Title" as text; the album art at
         * 100 by 100; a web link whose label is the URL itself; and an app button. An empty user
         * id stops the share with the share-fail toast. A KakaoParameterException from any builder
         * step ends in the same toast.
         */
        public void sendTrack(Context context, String userComment, String playEntryUrl, TrackContent track) {
            String userId = getUserId(context);

            if (TextUtils.isEmpty(userId)) {
                BeatToastDialog.showError(context.getString(R.string.share_fail));
                return;
            }

            try {
                final KakaoLink kakaoLink = KakaoLink.getKakaoLink(context);
                final KakaoTalkLinkMessageBuilder messageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder()
                        .addText(userComment + "\n" + beatPhrase + "\n" + trackToString(track, false))
                        .addImage(track.getAlbumArtUrl(), 100, 100)
                        .addWebLink(playEntryUrl, playEntryUrl);

                final String id = track.getId();

                final AppActionBuilder appActionBuilder = new AppActionBuilder();
                final AppActionInfoBuilder iOSActionInfoBuilder = AppActionInfoBuilder.createiOSActionInfoBuilder();
                // With a default channel of 3 and track id "t9", both platforms get
                // "type=play_radio&channel_id=3&track_id=t9".
                iOSActionInfoBuilder.setExecuteParam("type=play_radio&channel_id=" + RadioHelper.getDefaultChannel() + "&track_id=" + id);
                appActionBuilder.addActionInfo(iOSActionInfoBuilder.build());

                final AppActionInfoBuilder aOSActionInfoBuilder = AppActionInfoBuilder.createAndroidActionInfoBuilder();
                aOSActionInfoBuilder.setExecuteParam("type=play_radio&channel_id=" + RadioHelper.getDefaultChannel() + "&track_id=" + id);
                // Only the Android action gets a market parameter, which carries the sharer's user
                // id as the referrer.
                aOSActionInfoBuilder.setMarketParam("referrer=" + userId);
                appActionBuilder.addActionInfo(aOSActionInfoBuilder.build());

                // The button label repeats the message text. The built app actions are attached
                // before the message is sent.
                messageBuilder.addAppButton(userComment + "\n" + beatPhrase + "\n" + trackToString(track, false), appActionBuilder.build());
                kakaoLink.sendMessage(messageBuilder.build(), context);
            } catch (KakaoParameterException e) {
                e.printStackTrace();
                BeatToastDialog.showError(context.getString(R.string.share_fail));
            }
        }

        /**
         * Album variant of sendTrack: it uses the cover URL as the image and "type=album_detail"
         * with the album id as the execute parameter.
         */
        public void sendAlbum(Context context, String userComment, String playEntryUrl, AlbumContent album) {
            String userId = getUserId(context);

            if (TextUtils.isEmpty(userId)) {
                BeatToastDialog.showError(context.getString(R.string.share_fail));
                return;
            }

            try {
                final KakaoLink kakaoLink = KakaoLink.getKakaoLink(context);
                final KakaoTalkLinkMessageBuilder messageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder()
                        .addText(userComment + "\n" + beatPhrase + "\n" + albumToString(album, false))
                        .addImage(album.getCoverUrl(), 100, 100)
                        .addWebLink(playEntryUrl, playEntryUrl);

                final String id = album.getAlbumId();

                final AppActionBuilder appActionBuilder = new AppActionBuilder();
                final AppActionInfoBuilder iOSActionInfoBuilder = AppActionInfoBuilder.createiOSActionInfoBuilder();
                iOSActionInfoBuilder.setExecuteParam("type=album_detail&channel_id=" + RadioHelper.getDefaultChannel() + "&album_id=" + id);
                appActionBuilder.addActionInfo(iOSActionInfoBuilder.build());

                final AppActionInfoBuilder aOSActionInfoBuilder = AppActionInfoBuilder.createAndroidActionInfoBuilder();
                aOSActionInfoBuilder.setExecuteParam("type=album_detail&channel_id=" + RadioHelper.getDefaultChannel() + "&album_id=" + id);
                aOSActionInfoBuilder.setMarketParam("referrer=" + userId);
                appActionBuilder.addActionInfo(aOSActionInfoBuilder.build());

                messageBuilder.addAppButton(userComment + "\n" + beatPhrase + "\n" + albumToString(album, false), appActionBuilder.build());
                kakaoLink.sendMessage(messageBuilder.build(), context);
            } catch (KakaoParameterException e) {
                e.printStackTrace();
                BeatToastDialog.showError(context.getString(R.string.share_fail));
            }
        }

        /**
         * Needs a cover image before sending. It uses the cover stored in preferences for this
         * channel when that pair's URL is non-empty. Otherwise it asks RadioService for one and
         * sends from the callback. Text and channel id are built first and kept final so the
         * callback can use them.
         */
        public void sendChannel(final Context context, final String userComment, final String playEntryUrl, final RadioChannel channel) {
            String userId = getUserId(context);

            if (TextUtils.isEmpty(userId)) {
                BeatToastDialog.showError(context.getString(R.string.share_fail));
                return;
            }

            final String text = userComment + "\n" + beatPhrase + "\n" + channelToString(channel, false);
            final String channelId = String.valueOf(channel.getId());

            final Pair trackCover = BeatPreference.getLastRadioChannelCover(context, channel.getId());
            // The session id comes from the CacheUtil entry "radio.session.id" and is only used by
            // the fallback cover request.
            final String sessionId = (String) CacheUtil.getInstance().getCachedObject("radio.session.id");
            if (trackCover != null && !TextUtils.isEmpty((CharSequence) trackCover.second)) {
                // The stored cover URL is resized to 640 by 640 through ImageHelper before it goes
                // into the message.
                sendChannel(context, text, playEntryUrl, ImageHelper.getAlbumCoverUrlBySize((String) trackCover.second, 640, 640), channelId);
            } else {
                BeatApp.getInstance().then(new RadioService(context).getCover(sessionId, channel.getId(), BeatPreference.getRadioSlotId(channel.getId())),
                        new CompleteCallback() {
                            @Override protected void onSuccess(Object result) {
                                RadioChannelCover cover = (RadioChannelCover) result;
                                if (cover != null) {
                                    // Saving the fetched cover lets the next share of this channel
                                    // take the stored-cover branch and skip the request.
                                    BeatPreference.setLastRadioChannelCover(context, channel.getId(), cover.getTrackId(), cover.getCoverUrl());
                                    sendChannel(context, text, playEntryUrl, ImageHelper.getAlbumCoverUrlBySize(cover.getCoverUrl(), 640, 640), channelId);
                                } else {
                                    // A null cover result ends the share with the failure toast.
                                    BeatToastDialog.showError(context.getString(R.string.share_fail));
                                }
                            }
                            @Override protected void onError(Throwable error) {
                                super.onError(error);
                                BeatToastDialog.showError(context.getString(R.string.share_fail));
                            }
                        });
            }
        }

        /**
         * Sends prepared channel text with a ready image URL. It is reached both directly and from
         * the cover callback, and it checks the cached user id again before building.
         */
        void sendChannel(Context context, String text, String playEntryUrl, String imageUrl, String channelId) {
            final String userId = getUserId(context);
            if (TextUtils.isEmpty(userId)) {
                BeatToastDialog.showError(context.getString(R.string.share_fail));
            } else {
                try {
                    final KakaoLink kakaoLink = KakaoLink.getKakaoLink(context);
                    final KakaoTalkLinkMessageBuilder messageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder()
                        .addText(text)
                        .addWebLink(playEntryUrl, playEntryUrl)
                        .addImage(imageUrl, 100, 100);

                    final AppActionBuilder appActionBuilder = new AppActionBuilder();
                    final AppActionInfoBuilder iOSActionInfoBuilder = AppActionInfoBuilder.createiOSActionInfoBuilder();
                    // Channel actions carry only the type and channel id, e.g.
                    // "type=channel&channel_id=12".
                    iOSActionInfoBuilder.setExecuteParam("type=channel&channel_id=" + channelId);
                    appActionBuilder.addActionInfo(iOSActionInfoBuilder.build());

                    final AppActionInfoBuilder aOSActionInfoBuilder = AppActionInfoBuilder.createAndroidActionInfoBuilder();
                    aOSActionInfoBuilder.setExecuteParam("type=channel&channel_id=" + channelId);
                    aOSActionInfoBuilder.setMarketParam("referrer=" + userId);
                    appActionBuilder.addActionInfo(aOSActionInfoBuilder.build());

                    final KakaoTalkLinkMessageBuilder kakaoMessageBuilder = messageBuilder.addAppButton(text, appActionBuilder.build());
                    kakaoLink.sendMessage(kakaoMessageBuilder.build(), context);
                } catch (KakaoParameterException e) {
                    e.printStackTrace();
                    BeatToastDialog.showError(context.getString(R.string.share_fail));
                }
            }
        }

        /**
         * BeatV messages have no user comment and no web link. The text is the slogan plus
         * "Category - Title", and the thumbnail is sized 100 by 160.
         */
        public void sendBeatV(Context context, BeatV beatV) {
            final String userId = getUserId(context);
            if (TextUtils.isEmpty(userId)) {
                BeatToastDialog.showError(context.getString(R.string.share_fail));
                return;
            }
            try {
                final String text = beatPhrase + "\n" + beatV.getCategory() + " - " + beatV.getTitle();
                final KakaoLink kakaoLink = KakaoLink.getKakaoLink(context);
                final KakaoTalkLinkMessageBuilder messageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder()
                        .addText(text)
                        .addImage(beatV.getThumbnailUrl(), 100, 160);

                final AppActionBuilder appActionBuilder = new AppActionBuilder();
                final AppActionInfoBuilder iOSActionInfoBuilder = AppActionInfoBuilder.createiOSActionInfoBuilder();
                // Both platforms receive the same execute parameter, naming the video by its id.
                iOSActionInfoBuilder.setExecuteParam("type=beatv&video_id=" + beatV.getId());
                appActionBuilder.addActionInfo(iOSActionInfoBuilder.build());

                final AppActionInfoBuilder aOSActionInfoBuilder = AppActionInfoBuilder.createAndroidActionInfoBuilder();
                aOSActionInfoBuilder.setExecuteParam("type=beatv&video_id=" + beatV.getId());
                aOSActionInfoBuilder.setMarketParam("referrer=" + userId);
                appActionBuilder.addActionInfo(aOSActionInfoBuilder.build());

                messageBuilder.addAppButton(text, appActionBuilder.build());
                kakaoLink.sendMessage(messageBuilder.build(), context);
            } catch (KakaoParameterException e) {
                e.printStackTrace();
                BeatToastDialog.showError(context.getString(R.string.share_fail));
            }
        }
    }

    /**
     * Shares link content through the Facebook SDK dialog. Each public method needs the context to
     * be an Activity and shows the share-fail toast otherwise.
     */
    final class FacebookShare {

        /**
         * The URL is always parsed and set as the content link. Title, description and image are
         * added only when non-empty, so blank values are left out of the content.
         */
        void send(Activity activity, String title, String description, String url, String imageUrl) {
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
            builder.setContentUrl(Uri.parse(url));

            if (!TextUtils.isEmpty(title)) {
                builder.setContentTitle(title);
            }

            if (!TextUtils.isEmpty(description)) {
                builder.setContentDescription(description);
            }

            if (!TextUtils.isEmpty(imageUrl)) {
                builder.setImageUrl(Uri.parse(imageUrl));
            }

            // Prefer the native share dialog, fall back to the default mode
            final ShareLinkContent shareLinkContent = builder.build();
            // The native mode is tried first. If canShow rejects it, the single-argument show lets
            // the dialog pick its default mode.
            final ShareDialog.Mode shareMode = ShareDialog.Mode.NATIVE;
            final ShareDialog shareDialog = new ShareDialog(activity);
            if (shareDialog.canShow(shareLinkContent, shareMode)) {
                shareDialog.show(shareLinkContent, shareMode);
            } else {
                shareDialog.show(shareLinkContent);
            }
        }

        /**
         * The share link's fbId value is used as the content URL and its image URL as the preview
         * image, with the slogan as description. A null track, an empty fbId or a non-Activity
         * context gives the failure toast.
         */
        public void sendTrack(Context context, TrackContent track, FbAppShareLink facebookAppShareLink) {
            // facebookAppShareLink must be non-null here; shareTrack only calls this after
            // checking it.
            final String shareLinkUrl = facebookAppShareLink.getFbId();
            final String imageUrl = facebookAppShareLink.getImageUrl();

            if (track != null && !TextUtils.isEmpty(shareLinkUrl) && context instanceof Activity) {
                send((Activity) context, trackToString(track, false), beatPhrase, shareLinkUrl, imageUrl);
            } else {
                BeatToastDialog.showError(context.getString(R.string.share_fail));
            }
        }

        /**
         * Same as sendTrack, but the title comes from albumToString.
         */
        public void sendAlbum(Context context, AlbumContent albumContent, FbAppShareLink facebookAppShareLink) {
            final String shareLinkUrl = facebookAppShareLink.getFbId();
            final String imageUrl = facebookAppShareLink.getImageUrl();

            if (albumContent != null && !TextUtils.isEmpty(shareLinkUrl) && context instanceof Activity) {
                send((Activity) context, albumToString(albumContent, false), beatPhrase, shareLinkUrl, imageUrl);
            } else {
                BeatToastDialog.showError(context.getString(R.string.share_fail));
            }
        }

        /**
         * A null share link leaves the URL null, so the emptiness check below fails and the toast
         * is shown. Title and description are the channel's name and description.
         */
        public void sendChannel(Context context, RadioChannel radioChannel, @Nullable FbAppShareLink facebookAppShareLink) {
            final String imageUrl;
            final String shareLinkUrl;
            if (facebookAppShareLink != null) {
                shareLinkUrl = facebookAppShareLink.getFbId();
                imageUrl = facebookAppShareLink.getImageUrl();
            } else {
                shareLinkUrl = null;
                imageUrl = null;
            }

            if (radioChannel != null && !TextUtils.isEmpty(shareLinkUrl) && context instanceof Activity) {
                send((Activity) context, radioChannel.getName(), radioChannel.getDescription(), shareLinkUrl, imageUrl);
            } else {
                BeatToastDialog.showError(context.getString(R.string.share_fail));
            }
        }

        /**
         * Needs no share-link lookup: the URL and thumbnail come from the BeatV object, and only a
         * null object or a non-Activity context is rejected.
         */
        public void sendBeatV(Context context, BeatV beatV) {
            if (beatV != null && context instanceof Activity) {
                send((Activity) context, beatV.getTitle(), beatV.getDesc(), beatV.getShareUrl(), beatV.getThumbnailUrl());
            } else {
                BeatToastDialog.showError(context.getString(R.string.share_fail));
            }
        }
    }

    /**
     * Sends plain text with ACTION_SEND aimed directly at the Twitter package.
     */
    static final class TwitterShare {

        static void send(Context context, String text) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setPackage("com.twitter.android");
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            try {
                // Any exception from startActivity, such as ActivityNotFoundException when the app
                // is absent, becomes the share-fail toast.
                context.startActivity(intent);
            } catch (Exception e) {
                BeatToastDialog.showError(context.getString(R.string.share_fail));
            }
        }
    }

    final class InstagramShare {

        /**
         * Loads the image asynchronously with Universal Image Loader. On completion with a bitmap
         * it builds an ACTION_SEND intent and passes it to sendToInstagram. Cancel and failure
         * show the toast, and a completed load with a null bitmap does nothing.
         */
        void loadImageAndShare(final Context context, String url, final String text) {
            // Keeps a reference to this helper so the anonymous listener can call sendToInstagram
            // on it.
            final InstagramShare owner = this;
            ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        owner.sendToInstagram(context, shareIntent, text, loadedImage);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    BeatToastDialog.showError(context.getString(R.string.share_fail));
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    BeatToastDialog.showError(context.getString(R.string.share_fail));
                }
            });
        }

        /**
         * Draws the image with the Instagram frame into a square PNG file, shares it with
         * Instagram and copies the text to the clipboard.
         */
        private void sendToInstagram(Context context, Intent shareIntent, String text, Bitmap loadedImage) {
            // Any null argument returns silently, with no toast.
            if (context == null || shareIntent == null || loadedImage == null) {
                return;
            }
            // Uses one fixed file name in the public Pictures directory, so each share overwrites
            // the previous image.
            String pathName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/beat_instagram_thumbnail.png";
            final Drawable frame = ContextCompat.getDrawable(context, R.drawable.frame_instagram);
            // Square canvas sized by the image width, frame drawn on top
            final Bitmap containBitmap = Bitmap.createBitmap(loadedImage.getWidth(), loadedImage.getWidth(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(containBitmap);
            canvas.drawBitmap(loadedImage, 0, 0, null);
            // Both the canvas and the frame use the image width for both sides. A 640 by 480 image
            // gives a 640 by 640 canvas whose bottom 160 rows stay transparent, and a taller image
            // is cut off at the bottom.
            frame.setBounds(0, 0, loadedImage.getWidth(), loadedImage.getWidth());
            frame.draw(canvas);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(pathName);
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                containBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
                // If the write fails, this returns before any share intent is started; the finally
                // block still closes the stream.
                return;
            } finally {
                if(fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            final File file = new File(pathName);
            // The intent is built only if the file now exists as a regular file.
            if(file.exists() && file.isFile()) {
                final Uri uri = Uri.fromFile(file);
                shareIntent.setPackage("com.instagram.android");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                if (!TextUtils.isEmpty(text)) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                }
                shareIntent.setType("image/*");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    context.startActivity(shareIntent);
                } catch (Exception e) {
                    Log.e("SnsShareHelper", "Error on SnsShareHelper#sendToInstagram()", e);
                }
                // The caption is copied to the clipboard whenever the file exists, including when
                // startActivity threw.
                BeatUtil.copyToClipboard(text);
            }
        }

        /**
         * Caption order is: the comment and a newline (only when the comment is non-empty),
         * "#nowplaying Artist - Title", an artist hashtag, then the footer. The hashtag strips
         * spaces, hyphens, commas, apostrophes, ampersands, slashes and '#', so artist "AC/DC
         * Band" with title "T" gives "#nowplaying AC/DC Band - T#ACDCBand".
         */
        public void sendTrack(Context context, String userComment, TrackContent track) {
            String text = userComment + (TextUtils.isEmpty(userComment) ? "" : "\n");
            String artistName = track.getArtistName();
            String trackStr = trackToString(track, true);
            if (!TextUtils.isEmpty(artistName)) {
                trackStr += "#" + artistName.replaceAll("[ \\-,'&/#]", "");
            }

            text += trackStr + instagramFooter;
            // The album art URL is resized to 640 by 640 through ImageHelper before loading.
            loadImageAndShare(context, ImageHelper.getAlbumCoverUrlBySize(track.getAlbumArtUrl(), 640, 640), text);
        }

        /**
         * Album counterpart of sendTrack, using albumToString and the album cover URL.
         */
        public void sendAlbum(Context context, String userComment, AlbumContent album) {
            String text = userComment + (TextUtils.isEmpty(userComment) ? "" : "\n");
            String artistName = album.getArtistName();
            String albumStr = albumToString(album, true);
            if (!TextUtils.isEmpty(artistName)) {
                albumStr += "#" + artistName.replaceAll("[ \\-,'&/#]", "");
            }

            text += albumStr + instagramFooter;
            loadImageAndShare(context, ImageHelper.getAlbumCoverUrlBySize(album.getCoverUrl(), 640, 640), text);
        }

        /**
         * Uses the same cover lookup as the Kakao channel share: a stored cover from preferences
         * first, otherwise a RadioService request whose result is saved before loading the image.
         */
        public void sendChannel(final Context context, final String userComment, final RadioChannel radioChannel) {
            final String channelToString = channelToString(radioChannel, true);
            final String text = userComment + (TextUtils.isEmpty(userComment) ? "" : "\n") + channelToString + instagramFooter;

            final Pair trackCover = BeatPreference.getLastRadioChannelCover(context, radioChannel.getId());
            final String sessionId = (String) CacheUtil.getInstance().getCachedObject("radio.session.id");
            if (trackCover != null && !TextUtils.isEmpty((CharSequence) trackCover.second)) {
                loadImageAndShare(context, ImageHelper.getAlbumCoverUrlBySize((String) trackCover.second, 640, 640), text);
            } else {
                BeatApp.getInstance().then(new RadioService(context).getCover(sessionId, radioChannel.getId(), BeatPreference.getRadioSlotId(radioChannel.getId())),
                        new CompleteCallback() {
                            @Override protected void onSuccess(Object result) {
                                RadioChannelCover cover = (RadioChannelCover) result;
                                if (cover != null) {
                                    BeatPreference.setLastRadioChannelCover(context, radioChannel.getId(), cover.getTrackId(), cover.getCoverUrl());
                                    loadImageAndShare(context, ImageHelper.getAlbumCoverUrlBySize(cover.getCoverUrl(), 640, 640), text);
                                } else {
                                    BeatToastDialog.showError(context.getString(R.string.share_fail));
                                }
                            }

                            @Override protected void onError(Throwable error) {
                                super.onError(error);
                                BeatToastDialog.showError(context.getString(R.string.share_fail));
                            }
                        });
            }
        }

        /**
         * The BeatV caption is only "Category - Title", with no footer. The thumbnail goes through
         * the same 640 by 640 sizing helper.
         */
        public void sendBeatV(final Context context, BeatV beatV) {
            String text = beatV.getCategory() + " - " + beatV.getTitle();
            loadImageAndShare(context, ImageHelper.getAlbumCoverUrlBySize(beatV.getThumbnailUrl(), 640, 640), text);
        }
    }

    /**
     * Sends plain text through the system chooser titled with the share string. Any exception from
     * startActivity becomes the failure toast.
     */
    static final class EtcShare {
        static void send(final Context context, String text) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            try {
                context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share)));
            } catch (Exception e) {
                BeatToastDialog.showError(context.getString(R.string.share_fail));
            }
        }
    }

    static final class BandShare {
        static void send(Context context, String text, String playEntryUrl) {
            Uri uri = Uri.parse("bandapp://create/post?text=" + Uri.encode(text) + "&route=" + Uri.encode(playEntryUrl));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }
    }

}
