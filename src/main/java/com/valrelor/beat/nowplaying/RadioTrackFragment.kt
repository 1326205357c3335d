package com.valrelor.beat.nowplaying

import android.os.RemoteException
import android.util.Pair
import android.view.View
import com.valrelor.beat.BeatApp
import com.valrelor.beat.Events
import com.valrelor.beat.R
import com.valrelor.beat.activities.musicinfo.ArtistInfoActivity
import com.valrelor.beat.activities.musicinfo.MixInfoActivity
import com.valrelor.beat.api.model.RadioChannel
import com.valrelor.beat.api.model.RadioStream
import com.valrelor.beat.api.services.LogService
import com.valrelor.beat.concurrent.CompleteCallable
import com.valrelor.beat.concurrent.CompleteCallback
import com.valrelor.beat.dialogs.action.ChannelActionSheet
import com.valrelor.beat.fragments.ChannelCommentsFragment
import com.valrelor.beat.helpers.beans.RadioChannelPlayParameters
import com.valrelor.beat.helpers.ga.GAHelper
import com.valrelor.beat.helpers.ga.GAValue
import com.valrelor.beat.preference.BeatPreference
import com.valrelor.beat.provider.contents.ArtistContent
import com.valrelor.beat.provider.contents.MixContent
import com.valrelor.beat.provider.contents.UserContent
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.MixResolver
import com.valrelor.beat.provider.resolvers.UserResolver
import com.valrelor.beat.services.IBeatPlayable
import com.valrelor.beat.services.impl.RadioStreamPlayable
import com.valrelor.beat.utils.TextUtil
import com.valrelor.beat.widgets.ShowChannelVideoContainer
import com.valrelor.beat.widgets.TrackPlayController
import cpc.landing.sdk.core.util.EventRegistrar
import de.greenrobot.event.EventBus

/**
 * Updates the comment balloon with the loaded comment count and shows the channel action button.
 */
internal class CommentsCountCallback(
    private val fragment: RadioTrackFragment,
    private val radioChannel: RadioChannel
) : CompleteCallback() {
    override fun onSuccess(result: Any?) {
        // A null count leaves the balloon and the info button unchanged.
        val count = result as Int?
        if (count != null) {
            fragment.mRadioChannelPlayParameters.radioChannel.setCommentsCount(count)
            fragment.toolbar.setReplyBalloon(TextUtil.abbrNumStr(count), fragment.replyBalloonIcon())
            fragment.toolbar.setInfoButton(R.drawable.icon_mix_more, ChannelActionClickListener())
        }
    }

    private inner class ChannelActionClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            ChannelActionSheet.show(fragment.activity, radioChannel, fragment.mRadioChannels)
        }
    }
}

/**
 * Handler for getting Channel Mix
 */
internal class ChannelMixHandler(
    private val fragment: RadioTrackFragment,
    private val radioChannel: RadioChannel
) : BaseResolver.AlbumListWithTotalCountResultHandler {
    override fun onSuccess(content: Any?) {
        val mixContent = content as MixContent?
        if (fragment.toolbar == null) {
            return
        }

        if (mixContent == null) {
            fragment.toolbar.setTitle(java.lang.String.valueOf(radioChannel.getName()))
        } else {
            val createdBy = mixContent.getCreatedBy()
            val resultHandler = MixOwnerHandler(mixContent, createdBy)
            val currentUser = UserResolver.i(fragment.activity).getCurrentUser()
            // Own mixes are loaded when there is no signed-in user, no creator, or the creator is
            // the signed-in user. Otherwise the creator's booth mixes are loaded.
            if (currentUser == null || createdBy == null || createdBy.equals(currentUser.getUserId())) {
                MixResolver.i(fragment.activity).getMyMixes(true, true, resultHandler)
            } else {
                MixResolver.i(fragment.activity).getBoothMixes(createdBy, resultHandler)
            }
        }
    }

    override fun onError(error: Throwable?) {
        if (fragment.toolbar != null) {
            fragment.toolbar.setTitle(java.lang.String.valueOf(radioChannel.getName()))
        }
    }

    private inner class MixOwnerHandler(
        private val mixResult: MixContent,
        private val owner: String?
    ) : BaseResolver.AlbumListWithTotalCountResultHandler {
        override fun onSuccess(content: Any?) {
            @Suppress("UNCHECKED_CAST")
            val mixResultList = content as List<MixContent>?
            if (fragment.toolbar == null) {
                return
            }

            if (mixResultList == null) {
                fragment.toolbar.setTitle(java.lang.String.valueOf(mixResult.getName()))
            } else {
                fragment.showMixes(owner, mixResult, mixResultList)
            }
        }

        override fun onError(error: Throwable?) {
            if (fragment.toolbar != null) {
                fragment.toolbar.setTitle(java.lang.String.valueOf(mixResult.getName()))
            }
        }
    }
}

/**
 * Handler for getting Artist Title
 */
internal class ArtistTitleHandler(
    private val fragment: RadioTrackFragment,
    private val radioChannel: RadioChannel
) : BaseResolver.AlbumListWithTotalCountResultHandler {
    override fun onSuccess(content: Any?) {
        val artistContent = content as ArtistContent?
        if (fragment.toolbar == null) {
            return
        }

        if (artistContent == null) {
            fragment.toolbar.setTitle(java.lang.String.valueOf(radioChannel.getName()))
        } else {
            fragment.toolbar.setTitle(artistContent.getName())
        }
    }

    override fun onError(error: Throwable?) {
        if (fragment.toolbar == null) {
            return
        }
        fragment.toolbar.setTitle(java.lang.String.valueOf(radioChannel.getName()))
    }
}

internal class ArtistInfoClickListener(
    private val fragment: RadioTrackFragment,
    private val artistId: String
) : View.OnClickListener {
    override fun onClick(v: View) {
        ArtistInfoActivity.start(fragment.activity, artistId)
    }
}

/**
 * Handler for getting the mix owner; shows the owner's name and links to the mix info.
 */
internal class UserMixesHandler(
    private val fragment: RadioTrackFragment,
    private val mixResult: MixContent,
    private val mixResultList: List<MixContent>
) : BaseResolver.AlbumListWithTotalCountResultHandler {
    override fun onSuccess(content: Any?) {
        val user = content as UserContent?
        if (fragment.toolbar == null || !fragment.isAdded()) {
            return
        }

        if (user != null) {
            // Offset is the position of the playing mix in the list, or 0 when no mix has its id.
            // If the third mix matches, both listeners open the mix info at position 2.
            var offset = 0
            for (mix in mixResultList) {
                if (mix.getId().equals(mixResult.getId())) {
                    offset = mixResultList.indexOf(mix)
                    break
                }
            }
            fragment.toolbar.setWrapperTitle(fragment.getString(R.string.now_playing_mix, user.getName()),
                java.lang.String.valueOf(mixResult.getName()), WrapperTitleClickListener(offset))
            fragment.toolbar.setInfoButton(R.drawable.btn_track_info, InfoButtonClickListener(offset))
        } else {
            fragment.toolbar.setTitle(java.lang.String.valueOf(mixResult.getName()))
        }
    }

    override fun onError(error: Throwable?) {
        if (fragment.toolbar != null) {
            fragment.toolbar.setTitle(java.lang.String.valueOf(mixResult.getName()))
        }
    }

    private inner class WrapperTitleClickListener(private val offset: Int) : View.OnClickListener {
        override fun onClick(v: View) {
            MixInfoActivity.start(fragment.activity, mixResultList, offset)
        }
    }

    private inner class InfoButtonClickListener(private val offset: Int) : View.OnClickListener {
        override fun onClick(v: View) {
            MixInfoActivity.start(fragment.activity, mixResultList, offset)
        }
    }
}

/**
 * Opens the channel comments dialog and dims the background while it is shown.
 */
internal class CommentsButtonClickListener(
    private val fragment: RadioTrackFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        val activity = fragment.getActivity()
        val radioChannel = fragment.mRadioChannelPlayParameters.radioChannel
        ChannelCommentsFragment.showDialog(activity, radioChannel, ShowChannelVideoContainer.isPlaying(),
            CommentDialogListener())
    }

    private inner class CommentDialogListener : ChannelCommentsFragment.OnCommentDialogListener {
        override fun onOpen() {
            // The background is dimmed to nearly transparent while the dialog is open and restored
            // to full alpha on dismiss.
            fragment.setBackgroundAlpha(0.05f)
            GAHelper.getInstance()
                .sendScreenView(fragment.gaState.peekTransition(GAValue.STATE.CHAT))
        }

        override fun onDismiss() {
            fragment.setBackgroundAlpha(1.0f)
        }

        override fun onWrite() {
            // The comment event is sent only while a channel is set.
            if (fragment.mRadioChannelPlayParameters.radioChannel != null) {
                GAHelper.getInstance()
                    .sendEvent(fragment.gaState.peekTransition(GAValue.STATE.CHAT),
                        GAValue.EVENT_CATEGORY.SOCIAL, "comment",
                        fragment.gaState.peekTransition(GAValue.STATE.TERMINAL),
                        GAHelper.NO_EVENT_VALUE, 0)
            }
        }
    }
}

internal class CurrentPlayableCallable(
    private val fragment: RadioTrackFragment
) : CompleteCallable {
    override fun onComplete(result: Any?, error: Throwable?) {
        val playable = result as IBeatPlayable?
        if (playable != null && error == null && playable is RadioStreamPlayable) {
            fragment.updateRadioStreamPlayable(playable)
        }
    }
}

/**
 * Receives the number of artists added; the artist channel is playable from five artists on.
 */
internal class ArtistCountCallback(
    private val fragment: RadioTrackFragment
) : CompleteCallback() {
    override fun onSuccess(result: Any?) {
        val count = result as Int?
        if (count != null && count >= 5) {
            fragment.playController.setVisibility(View.VISIBLE)
            fragment.mRadioChannelPlayParameters.radioChannel.setIsPlayable(true)
            fragment.pagerTrackProgressBar.setVisibility(View.VISIBLE)
            fragment.trackArtistContainer.setVisibility(View.VISIBLE)
            fragment.blankContainer.setVisibility(View.INVISIBLE)
            fragment.blankChannelInfo.setVisibility(View.INVISIBLE)
            fragment.nArtistAddedTextView.setVisibility(View.INVISIBLE)
            fragment.playRadioChannel(fragment.mRadioChannelPlayParameters)
        } else if (fragment.isAdded()) {
            // Playback is stopped and the play context cleared so the unplayable channel does not
            // keep playing. A RemoteException is only printed, and the blank state is still shown.
            try {
                BeatApp.getInstance().getPlayerServiceSync().stop()
                BeatApp.getInstance().getPlayerServiceSync().clearPlayContext()
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            fragment.mRadioChannelPlayParameters.radioChannel.setIsPlayable(false)
            fragment.playController.setVisibility(View.INVISIBLE)
            fragment.pagerTrackProgressBar.setVisibility(View.INVISIBLE)
            fragment.trackArtistContainer.setVisibility(View.INVISIBLE)
            fragment.blankChannelInfo.setVisibility(View.VISIBLE)
            fragment.nArtistAddedTextView.setVisibility(View.VISIBLE)
            fragment.blankContainer.setVisibility(View.VISIBLE)
            fragment.blankImageView.setImageResource(R.drawable.icon_artist)
            fragment.blankImageBtn.setText(fragment.getString(R.string.add_artist))
            fragment.blankImageBtn.setOnClickListener(AddArtistClickListener())
            // A null count is shown as zero artists.
            val artistCount = count ?: 0
            val guides = fragment.getResources().getStringArray(R.array.artist_channel_guide_more)
            // The guide text depends on the count: zero or less uses guides[0], exactly one uses
            // guides[1], and anything else below five uses guides[2]. For example, three artists
            // pick guides[2], formatted with 3.
            val guide = if (artistCount <= 0) guides[0] else if (artistCount == 1) guides[1] else guides[2]
            fragment.nArtistAddedTextView.setText(String.format(guide, artistCount))
            // Paging stays allowed in the blank state.
            fragment.trackViewPager.setPreventScroll(false)
        }
    }

    private inner class AddArtistClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            fragment.showAddArtist()
        }
    }
}

/**
 * Receives the number of stars; without any the star channel shows a landing button instead.
 */
internal class StarCountCallback(
    private val fragment: RadioTrackFragment
) : CompleteCallback() {
    override fun onSuccess(result: Any?) {
        val count = result as Int?
        if (count != null && count > 0) {
            fragment.mRadioChannelPlayParameters.radioChannel.setIsPlayable(true)
            fragment.playController.setVisibility(View.VISIBLE)
            fragment.pagerTrackProgressBar.setVisibility(View.VISIBLE)
            fragment.blankContainer.setVisibility(View.INVISIBLE)
            fragment.blankChannelInfo.setVisibility(View.INVISIBLE)
            fragment.playRadioChannel(fragment.mRadioChannelPlayParameters)
        } else {
            fragment.mRadioChannelPlayParameters.radioChannel.setIsPlayable(false)
            fragment.playController.setVisibility(View.INVISIBLE)
            fragment.pagerTrackProgressBar.setVisibility(View.INVISIBLE)
            fragment.blankContainer.setVisibility(View.VISIBLE)
            fragment.blankImageBtn.setText(fragment.getString(R.string.find_music))
            fragment.blankImageView.setImageResource(R.drawable.img_star_g)
            fragment.blankImageBtn.setOnClickListener(FindMusicClickListener())
            fragment.blankChannelInfo.setVisibility(View.VISIBLE)
            fragment.blankChannelInfo.setText(fragment.getString(R.string.star_channel_guide_info))
        }
    }

    private inner class FindMusicClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            EventRegistrar.launchCpcLanding(fragment.getActivity(), "bpc://landing?type=play_radio&channel_id=150", null)
        }
    }
}

/**
 * Receives the loaded channel, fills the pager with its prefetched streams and requests playback.
 */
internal class RadioChannelLoadCallback(
    private val fragment: RadioTrackFragment,
    private val radioChannelPlayParameters: RadioChannelPlayParameters,
    private val isPodCast: Boolean
) : CompleteCallback() {
    override fun onSuccess(result: Any?) {
        val channel = result as RadioChannel?
        if (channel != null) {
            // The loaded channel replaces the one held in the parameters, so the curator is copied
            // onto it first.
            channel.setCuratedBy(radioChannelPlayParameters.owner)
            fragment.mRadioChannelPlayParameters.setRadioChannel(channel)
            fragment.initChannelToolbar(channel)
            fragment.mRadioPlayContext.radioChannel = channel
            // The pager is cleared first so streams from the previously loaded channel do not stay
            // next to the new ones.
            fragment.pagerAdapter.clear()
            val prefetchStreams: List<RadioStream>? = channel.getPrefetchStreams()
            // Streams are added, and the episode set, only when the channel has at least one
            // prefetched stream. Otherwise the pager stays empty.
            if (prefetchStreams != null && prefetchStreams.size > 0) {
                channel.setEpisode(radioChannelPlayParameters.episode)
                fragment.pagerAdapter.addAll(prefetchStreams, channel, true)
            }
            // The id is stored on the app instance as the selected radio channel.
            BeatApp.getInstance().selectedRadioChannelId = channel.getId()
            // A pending visual ad is played instead of posting a play request. It is then cleared
            // so the same parameters do not show it a second time.
            if (radioChannelPlayParameters.ad != null) {
                fragment.mRadioPlayContext.playVisualAd(radioChannelPlayParameters.ad)
                fragment.mRadioChannelPlayParameters.ad = null
            } else {
                if (isPodCast) {
                    val shouldPlayPodCastStream: Pair<*, *> = BeatPreference.getShouldPlayPodCastStream(channel.getId())
                    // The stored pair's first element is reduced by one before becoming the
                    // current index, so a stored 3 starts playback at index 2.
                    fragment.mRadioPlayContext.setCurrentIndex((shouldPlayPodCastStream.first as Int) - 1)
                }
                EventBus.getDefault().post(Events.RequestPlayEvent(fragment.mRadioPlayContext))
            }
            // The track target is reset after this load so a later load with these parameters does
            // not jump to the same track again.
            fragment.mRadioChannelPlayParameters.trackId = ""
            fragment.mRadioChannelPlayParameters.forceTrack = false
            BeatApp.getInstance()
                .then(LogService(BeatApp.getInstance())
                    .logEvent("radio", "play_channel", java.lang.String.valueOf(channel.getId()), null, false), null)
        }
    }
}

internal class RemainedHeartsCallable(
    private val fragment: RadioTrackFragment,
    private val callable: CompleteCallable?
) : CompleteCallable {
    override fun onComplete(result: Any?, error: Throwable?) {
        val remainedHearts = result as Pair<*, *>?
        val heartsCount = if (remainedHearts != null) remainedHearts.second as Int else 0
        val controller: TrackPlayController = fragment.playController
        // The count is only written when the controller has a credit menu wrapper, but the
        // callable is informed either way.
        if (controller.radioCreditMenuWrapper != null) {
            controller.txtRemainedHearts.setText(heartsCount.toString())
        }
        if (callable != null) {
            // The callable receives the count with no error, even when the result was null.
            callable.onComplete(heartsCount, null)
        }
    }
}

internal class HideCreditInfoDelayedRunnable(
    private val fragment: RadioTrackFragment
) : Runnable {
    override fun run() {
        if (fragment.txtCreditInfo != null) {
            fragment.txtCreditInfo.setVisibility(View.GONE)
        }
    }
}

internal class HideCreditInfoRunnable(
    private val fragment: RadioTrackFragment
) : Runnable {
    override fun run() {
        if (fragment.txtCreditInfo != null) {
            fragment.txtCreditInfo.setVisibility(View.GONE)
        }
    }
}
