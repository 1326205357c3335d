/*
 * Meta-annotation that bundles Jackson's polymorphic type handling under one name, so a field or
 * type marked with it has each JSON object choose its concrete model class from a "_type" property
 * in that object. RUNTIME retention keeps it visible to Jackson's reflection, and
 * @JacksonAnnotationsInside makes Jackson unpack the annotations placed on it. Each subtype entry
 * maps one wire name to one model class: an object carrying "_type":"track" is built as a Track,
 * one carrying "_type":"mix" as a Mix. A new kind of object from the server needs a new entry
 * here, because Jackson by default rejects a type name it cannot resolve.
 */
package com.valrelor.beat.api.responses;

import com.valrelor.beat.api.model.Album;
import com.valrelor.beat.api.model.AlbumLike;
import com.valrelor.beat.api.model.AppBanner;
import com.valrelor.beat.api.model.AppNotice;
import com.valrelor.beat.api.model.Artist;
import com.valrelor.beat.api.model.BeatCrew;
import com.valrelor.beat.api.model.BeatV;
import com.valrelor.beat.api.model.BeatVButton;
import com.valrelor.beat.api.model.Comment;
import com.valrelor.beat.api.model.CreditAction;
import com.valrelor.beat.api.model.CreditCharge;
import com.valrelor.beat.api.model.CreditChargeChoice;
import com.valrelor.beat.api.model.CreditPolicy;
import com.valrelor.beat.api.model.Enquete;
import com.valrelor.beat.api.model.FbAppInviteLink;
import com.valrelor.beat.api.model.FbAppShareLink;
import com.valrelor.beat.api.model.Feed;
import com.valrelor.beat.api.model.Following;
import com.valrelor.beat.api.model.GCMDeviceToken;
import com.valrelor.beat.api.model.Invitation;
import com.valrelor.beat.api.model.InvitationSharing;
import com.valrelor.beat.api.model.LocalTrackMatchResult;
import com.valrelor.beat.api.model.LoenInfo;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.api.model.MixFavorite;
import com.valrelor.beat.api.model.MixImage;
import com.valrelor.beat.api.model.MixPresetCover;
import com.valrelor.beat.api.model.MixSharing;
import com.valrelor.beat.api.model.MixTrack;
import com.valrelor.beat.api.model.News;
import com.valrelor.beat.api.model.PlayTrack;
import com.valrelor.beat.api.model.Providers;
import com.valrelor.beat.api.model.QuestMilestones;
import com.valrelor.beat.api.model.Quests;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioChannelComment;
import com.valrelor.beat.api.model.RadioChannelCover;
import com.valrelor.beat.api.model.RadioChannelListAdsBundle;
import com.valrelor.beat.api.model.RadioChannelSlot;
import com.valrelor.beat.api.model.RadioEpisode;
import com.valrelor.beat.api.model.RadioSection;
import com.valrelor.beat.api.model.RadioSectionChannelCover;
import com.valrelor.beat.api.model.RadioSessionPolicy;
import com.valrelor.beat.api.model.RadioStream;
import com.valrelor.beat.api.model.ReferralEventInfo;
import com.valrelor.beat.api.model.Review;
import com.valrelor.beat.api.model.SituationRecoChannel;
import com.valrelor.beat.api.model.SituationRecoChannelItem;
import com.valrelor.beat.api.model.StarTrack;
import com.valrelor.beat.api.model.StoreHome;
import com.valrelor.beat.api.model.StoreSection;
import com.valrelor.beat.api.model.SyncPlayChannel;
import com.valrelor.beat.api.model.SyncPlayListener;
import com.valrelor.beat.api.model.Track;
import com.valrelor.beat.api.model.TrackCTAPolicy;
import com.valrelor.beat.api.model.TrackRights;
import com.valrelor.beat.api.model.TrendingKeyword;
import com.valrelor.beat.api.model.User;
import com.valrelor.beat.api.model.Voucher;
import com.valrelor.beat.api.model.Vouchers;
import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@JacksonAnnotationsInside
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "_type"
)
@JsonSubTypes({
    // Wire names and class names often differ, so trace a payload by the name string, not the
    // class: "track_comment" gives Review while "comment" gives Comment, "user_quest" gives
    // Quests, "auth_provider" gives Providers, "radio_subscription" gives LoenInfo, "credit_meta"
    // gives RadioSessionPolicy, "action" gives CreditAction, "image" gives MixImage and
    // "fb_applink" gives FbAppShareLink. "voucher" and "vouchers" map to two distinct classes.
    // Each name and each class appears once in the list, so a new entry must use a name that is
    // not already taken.
    @JsonSubTypes.Type(value = Album.class, name = "album"),
    @JsonSubTypes.Type(value = Artist.class, name = "artist"),
    @JsonSubTypes.Type(value = Following.class, name = "following"),
    @JsonSubTypes.Type(value = GCMDeviceToken.class, name = "device_token"),
    @JsonSubTypes.Type(value = MixImage.class, name = "image"),
    @JsonSubTypes.Type(value = LocalTrackMatchResult.class, name = "local_track_match_result"),
    @JsonSubTypes.Type(value = Mix.class, name = "mix"),
    @JsonSubTypes.Type(value = MixFavorite.class, name = "mix_favorite"),
    @JsonSubTypes.Type(value = MixPresetCover.class, name = "mix_preset_cover"),
    @JsonSubTypes.Type(value = MixSharing.class, name = "mix_sharing"),
    @JsonSubTypes.Type(value = MixTrack.class, name = "mix_track"),
    @JsonSubTypes.Type(value = News.class, name = "news"),
    @JsonSubTypes.Type(value = PlayTrack.class, name = "play_track"),
    @JsonSubTypes.Type(value = StarTrack.class, name = "star_track"),
    @JsonSubTypes.Type(value = SyncPlayChannel.class, name = "syncplay_channel"),
    @JsonSubTypes.Type(value = SyncPlayListener.class, name = "syncplay_listener"),
    @JsonSubTypes.Type(value = Track.class, name = "track"),
    @JsonSubTypes.Type(value = Review.class, name = "track_comment"),
    @JsonSubTypes.Type(value = TrackRights.class, name = "track_rights"),
    @JsonSubTypes.Type(value = User.class, name = "user"),
    @JsonSubTypes.Type(value = InvitationSharing.class, name = "invitation_sharing"),
    @JsonSubTypes.Type(value = StoreHome.class, name = "store_home"),
    @JsonSubTypes.Type(value = StoreSection.class, name = "store_section"),
    @JsonSubTypes.Type(value = RadioChannel.class, name = "radio_channel"),
    @JsonSubTypes.Type(value = RadioStream.class, name = "radio_stream"),
    @JsonSubTypes.Type(value = RadioChannelCover.class, name = "radio_channel_cover"),
    @JsonSubTypes.Type(value = AppBanner.class, name = "app_banner"),
    @JsonSubTypes.Type(value = Feed.class, name = "feed"),
    @JsonSubTypes.Type(value = Invitation.class, name = "invitation"),
    @JsonSubTypes.Type(value = Comment.class, name = "comment"),
    @JsonSubTypes.Type(value = RadioEpisode.class, name = "radio_episode"),
    @JsonSubTypes.Type(value = ReferralEventInfo.class, name = "referral_event_info"),
    @JsonSubTypes.Type(value = RadioChannelComment.class, name = "radio_channel_comment"),
    @JsonSubTypes.Type(value = AppNotice.class, name = "app_notice"),
    @JsonSubTypes.Type(value = RadioChannelSlot.class, name = "radio_channel_slot"),
    @JsonSubTypes.Type(value = Quests.class, name = "user_quest"),
    @JsonSubTypes.Type(value = QuestMilestones.class, name = "user_quest_milestone"),
    @JsonSubTypes.Type(value = Voucher.class, name = "voucher"),
    @JsonSubTypes.Type(value = RadioAd.class, name = "radio_ad"),
    @JsonSubTypes.Type(value = Providers.class, name = "auth_provider"),
    @JsonSubTypes.Type(value = BeatCrew.class, name = "beat_crew"),
    @JsonSubTypes.Type(value = FbAppShareLink.class, name = "fb_applink"),
    @JsonSubTypes.Type(value = FbAppInviteLink.class, name = "fb_app_invite"),
    @JsonSubTypes.Type(value = LoenInfo.class, name = "radio_subscription"),
    @JsonSubTypes.Type(value = TrackCTAPolicy.class, name = "cta_policy"),
    @JsonSubTypes.Type(value = BeatV.class, name = "beatv"),
    @JsonSubTypes.Type(value = BeatVButton.class, name = "beatv_button"),
    @JsonSubTypes.Type(value = SituationRecoChannelItem.class, name = "recommend_situation_channel"),
    @JsonSubTypes.Type(value = SituationRecoChannel.class, name = "situation_channel"),
    @JsonSubTypes.Type(value = AlbumLike.class, name = "album_like"),
    @JsonSubTypes.Type(value = RadioSection.class, name = "radio_section"),
    @JsonSubTypes.Type(value = TrendingKeyword.class, name = "trending_keyword"),
    @JsonSubTypes.Type(value = RadioChannelListAdsBundle.class, name = "radio_ad_collection"),
    @JsonSubTypes.Type(value = Enquete.class, name = "enquete"),
    @JsonSubTypes.Type(value = RadioSectionChannelCover.class, name = "radio_section_channel_cover"),
    @JsonSubTypes.Type(value = CreditAction.class, name = "action"),
    @JsonSubTypes.Type(value = CreditCharge.class, name = "credit_policy_charge"),
    @JsonSubTypes.Type(value = CreditPolicy.class, name = "credit_policy"),
    @JsonSubTypes.Type(value = CreditChargeChoice.class, name = "credit_charge_choice"),
    @JsonSubTypes.Type(value = RadioSessionPolicy.class, name = "credit_meta"),
    @JsonSubTypes.Type(value = Vouchers.class, name = "vouchers"),
})
@Retention(RetentionPolicy.RUNTIME)
public @interface BeatResultTypes {
}
