/*
 * Shows a swipeable pager of mix detail pages, one MixInfoFragment per mix, opened through the
 * companion's intent builders that pass "mixes", "offset" and optionally "track_ids_to_add".
 * onCreate reads those extras, requires a logged-in user and builds a MixContext holding the mix
 * list and the selected offset, creating a single new mix when none are passed. If track ids are
 * given they are added to the current mix first, and the pager is built in initFragment only after
 * that succeeds. Later, activity results and MixChangedEvent callbacks replace entries in the
 * shared list and refresh the adapter, or close the screen for a status 1 event about the shown
 * mix.
 */
package com.valrelor.beat.activities.musicinfo

import com.valrelor.beat.utils.register
import com.valrelor.beat.utils.unregister

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.valrelor.beat.Events
import com.valrelor.beat.R
import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.api.model.Mix
import com.valrelor.beat.dialogs.MixTrackSortGuideDialog
import com.valrelor.beat.fragments.MixInfoFragment
import com.valrelor.beat.helpers.MixHelper
import com.valrelor.beat.mix.MixSettingActivity
import com.valrelor.beat.preference.BeatPreference
import com.valrelor.beat.provider.contents.MixContent
import com.valrelor.beat.provider.contents.MixTrackContent
import com.valrelor.beat.provider.contents.ToastContent
import com.valrelor.beat.provider.contents.UserContent
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.MixResolver
import com.valrelor.beat.provider.resolvers.TrackResolver
import com.valrelor.beat.provider.resolvers.UserResolver
import com.valrelor.beat.utils.ScreenUtil
import com.valrelor.beat.widgets.BeatToastDialog

class MixInfoActivity : BeatActivity() {
    /**
     * When non-empty, this same list object is handed to MixContext and from there to the adapter,
     * so a replacement made through mixContext.mixes is seen by the activity, the context and the
     * adapter alike.
     */
    private lateinit var mixes: MutableList<MixContent>
    private lateinit var btnClose: ImageButton
    private lateinit var txtPage: TextView
    private lateinit var mixesPager: ViewPager
    private var currentUser: UserContent? = null
    /**
     * Set in onCreate only after the login check; initFragment, setCurrentItem, onActivityResult
     * and the event handler all read it.
     */
    private lateinit var mixContext: MixContext

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        setContentView(R.layout.activity_mixinfo)

        // A missing extra leaves the list empty, which later leads to creating a new mix.
        if (intent.hasExtra("mixes")) {
            mixes = intent.getParcelableArrayListExtra("mixes")
        } else {
            mixes = arrayListOf()
        }
        // Defaults to 0 and is only used when mixes were passed.
        val offset = intent.getIntExtra("offset", 0)
        val trackIdsToAdd: ArrayList<String>? = intent.getStringArrayListExtra("track_ids_to_add")

        currentUser = UserResolver.i(this).currentUser
        // Without a user the screen closes before mixContext is set, and the return keeps the rest
        // of onCreate from reading that uninitialised field.
        if (currentUser == null) {
            BeatToastDialog.showError(R.string.not_logged_in)
            finish()
            return
        }

        mixContext = MixContext(currentUser!!)
        mixContext.apply {
            if (this@MixInfoActivity.mixes.size > 0) {
                this.mixes = this@MixInfoActivity.mixes
                this.offset = offset
            } else {
                this.mixes = ArrayList(1)
                val mix = Mix.createNewMix(currentUser)
                val mixContent = MixContent(mix, currentUser, 1, null, null)
                this.mixes.add(mixContent)
                this.offset = 0
            }
        }

        // With tracks to add, initFragment waits for the add to succeed; on error only a toast is
        // shown and the pager is not built.
        if (trackIdsToAdd == null || trackIdsToAdd.isEmpty()) {
            initFragment()
        } else {
            val mix = mixContext.mix
            MixHelper.addTracksAndDo(this, mix, trackIdsToAdd, object : MixHelper.AddTracksAndDoResultHandler {
                override fun onSuccess(m: MixContent, addedTracksCount: Int, tracks: List<MixTrackContent>) {
                    // The result is applied to mix, the object already held at mixContext.offset,
                    // rather than replacing the list entry.
                    mix.copy(m)
                    initFragment()
                }

                override fun onError(e: Throwable) {
                    Log.e(TAG, "Error on add tracks", e)
                    BeatToastDialog.showError(R.string.add_track_failed)
                }
            })
        }
        // The sort guide appears once: only for an editable mix with at least two tracks, and the
        // preference flag is set right after, even if adding the dialog threw.
        if (mixContext.mix.isEditable && mixContext.mix.tracksCount >= 2 && !BeatPreference.isMixTrackSortGuideShown()) {
            val dialog = MixTrackSortGuideDialog()
            try {
                // commitAllowingStateLoss lets the dialog be added even after state was saved; any
                // exception here is ignored.
                supportFragmentManager.beginTransaction()
                        .add(dialog, "mix_track_sort_guide").commitAllowingStateLoss()
            } catch (e: Exception) {
            }
            BeatPreference.setMixTrackSortGuideShown()
        }
        // The registration is undone in onDestroy.
        register()
    }

    override fun onDestroy() {
        unregister()
        super.onDestroy()
    }

    private fun initFragment() {
        btnClose = findViewById(R.id.btn_close) as ImageButton
        txtPage = findViewById(R.id.txt_page) as TextView
        // The page counter is hidden when there is one mix or none.
        if (mixes.size <= 1) {
            txtPage.visibility = View.INVISIBLE
        }
        btnClose.setOnClickListener { finish() }

        mixesPager = findViewById(R.id.mixes_pager) as ViewPager
        mixesPager.adapter = MixPagerAdapter(supportFragmentManager, mixContext)
        mixesPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                setCurrentItem(position)
            }
        })

        val initialMix = mixContext.mix
        val startOffset = mixContext.offset
        // A mix without an id at offset 0 is treated as new, so its settings screen opens at once;
        // the result comes back through onActivityResult.
        if (initialMix.id == null && startOffset == 0) {
            MixSettingActivity.startForResult(this, initialMix)
        }
        val displaySize = ScreenUtil.getDisplaySize()
        // Both values scale with screen width: on a 1080-pixel-wide display the page gap is 30 px
        // (1080 × 0.028 = 30.24) and each side padding is 54 px.
        val pageMargin = (displaySize.x * 0.028f).toInt()
        val sidePadding = (displaySize.x * 0.05f).toInt()
        mixesPager.pageMargin = pageMargin
        mixesPager.setPadding(sidePadding, 0, sidePadding, 0)

        // An offset outside the mix list throws here.
        setCurrentItem(startOffset)
    }

    private fun setCurrentItem(position: Int) {
        // The pager moves before the range check, so offset and counter change only for a valid
        // position; setting currentItem can fire onPageSelected, which calls back here with the
        // same position.
        mixesPager.currentItem = position
        if (position < 0 || position >= mixContext.mixes.size) {
            throw RuntimeException("Offset is out of range")
        }
        mixContext.offset = position
        // The counter is one-based: position 2 of 5 mixes shows "3/5".
        txtPage.text = "${position + 1}/${mixes.size}"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            // Request 2 with result 1 carries a mix id; that mix is fetched and posted as a status
            // 2 MixChangedEvent, which onEventMainThread turns into a page replacement. Any other
            // result closes the screen if the current mix still has no id.
            2 -> if (resultCode == 1) {
                if (data!!.hasExtra("mix_id")) {
                    val mixId = data.getStringExtra("mix_id")
                    // -1 means no count was sent; a count of 0 or more shows a pluralised toast.
                    val addedTrackCount = data.getIntExtra("added_track_count", -1)
                    if (addedTrackCount >= 0) {
                        BeatToastDialog.showToast(this, ToastContent(ToastContent.TYPE.MIX).setTitle(getResources().getQuantityString(R.plurals.num_of_tracks_added, addedTrackCount, addedTrackCount)))
                    }
                    MixResolver.i(this).getMix(mixId,
                            object: BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
                                override fun onSuccess(o: Any?) {
                                    val mix = o as MixContent?
                                    mixContext.run {
                                        if (mix == null) {
                                            throw IllegalStateException("Mix is must be non-null")
                                        }
                                        Events.MixChangedEvent.post(mix.id, mix, 2)
                                    }
                                }

                                override fun onError(t: Throwable) {
                                    Log.e(TAG, "Error on getMix", t)
                                    BeatToastDialog.showError(R.string.get_mix_failed)
                                }
                            }
                    )
                }
            } else {
                val mix = mixContext.mix
                if (TextUtils.isEmpty(mix.id)) {
                    finish()
                }
            }
            16 -> {
                // Request 16 buys the current mix's tracks; success needs no action, failure shows
                // an error toast.
                TrackResolver.i(this).buyTracksByMixId(mixContext.mix.id, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
                    override fun onSuccess(o: Any?) {

                    }

                    override fun onError(t: Throwable) {
                        Log.e(TAG, "buyTracksByMixId", t)
                        BeatToastDialog.showError(R.string.buy_failure)
                    }
                })
            }
            18 -> {
                // instantiateItem returns the fragment already held for that position if there is
                // one, which gives access to the current page's fragment.
                val adapter = mixesPager.adapter as MixPagerAdapter
                val fragment = adapter.instantiateItem(mixesPager, mixContext.offset)
                (fragment as MixInfoFragment).notifyTracksChanged()
            }
            else -> {
                Log.w("MixInfoActivity", String.format("Unhandled request on onActivityResult(%d, %d, %s)", requestCode, resultCode, data?.toString() ?: ""))
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    fun onEventMainThread(event: Events.MixChangedEvent) {
        // Events without a mix id are ignored.
        if (event.mixId == null) {
            return
        }
        // Status 2 replaces a mix in the list; status 1 closes the screen only when it concerns
        // the mix now shown.
        if (event.status == 2) {
            var mixId = event.mixId!!
            // A known mix replaces its own slot
            val offset = mixContext.mixes.indexOfFirst { mixId.equals(it.id) }.let {
                // An unknown id takes over the current slot only while the current mix has no id
                // yet; otherwise the handler returns without change.
                if (it < 0) {
                    if (mixContext.mix.id == null) {
                        mixContext.offset
                    } else {
                        return
                    }
                } else {
                    it
                }
            }
            val mix = event.mix
            // A mix carried by the event is used directly; otherwise it is fetched by id, and the
            // offset found now is used when the fetch returns.
            if (mix != null) {
                changeMix(offset, mix)
            } else {
                MixResolver.i(this).getMix(mixId, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
                    override fun onSuccess(o: Any?) {
                        val newMix = o as MixContent
                        changeMix(offset, newMix)
                    }

                    override fun onError(t: Throwable) {
                        Log.e(TAG, "Error on MixResolver#getMix()", t)
                    }

                })
            }
        } else if (event.status == 1) {
            if (event.mixId == mixContext.mix.id) {
                finish()
            }
        }
    }

    private fun changeMix(offset: Int, mix: MixContent) {
        // An out-of-range offset is only logged, and the adapter is still notified.
        if (offset < 0 || offset >= mixContext.mixes.size) {
            Log.e(TAG, "Error. out of offset. offset: " + offset + ", size: " + mixContext.mixes.size)
        } else {
            mixContext.mixes[offset] = mix
        }
        mixesPager.adapter.notifyDataSetChanged()
    }

    private class MixPagerAdapter(fm: FragmentManager, mixContext: MixContext) : FragmentStatePagerAdapter(fm)  {
        /**
         * Holds the MixContext list itself, so entries replaced in that list show up in getCount
         * and getItem without a new adapter.
         */
        private val mixes: MutableList<MixContent> = mixContext.mixes

        override fun getCount(): Int {
            return mixes.size
        }

        /**
         * Each page receives its mix as the parcelable "mix" argument; FragmentStatePagerAdapter
         * calls this only when it holds no fragment for the position.
         */
        override fun getItem(offset: Int): Fragment? {
            val bundle = Bundle()
            bundle.putParcelable("mix", mixes[offset])
            val fragment = MixInfoFragment()
            fragment.arguments = bundle
            return fragment
        }

        /**
         * The base implementation reports POSITION_UNCHANGED, so with two or more mixes existing
         * fragments are kept on notifyDataSetChanged; with one mix or none the page is rebuilt
         * through getItem with the current mix.
         */
        override fun getItemPosition(`object`: Any?): Int {
            if (count <= 1) {
                // Recreate fragments when at most one mix remains.
                return PagerAdapter.POSITION_NONE
            }
            return super.getItemPosition(`object`)
        }
    }

    /**
     * mixes and offset together select the current mix; offset must stay within mixes, or reading
     * mix throws.
     */
    private class MixContext(val currentUser: UserContent) {
        var offset: Int = 0
        var mixes: MutableList<MixContent> = arrayListOf()
        val mix: MixContent
            get() = mixes[offset]

        /**
         * With offset 1 and mixes whose ids are a and b, this returns "<MixContext 1 of 2 {a,
         * b}>".
         */
        override fun toString(): String {
            val ids = StringBuilder()
            var first = true;
            mixes.forEach { mix ->
                if (first) {
                    first = false
                } else {
                    ids.append(", ")
                }
                ids.append(mix.id)
            }
            return "<MixContext $offset of ${mixes.size} {$ids}>"
        }
    }

    companion object {
        private val TAG = "MixInfoActivity"

        /**
         * A single mix is wrapped in a list and opened at offset 0.
         */
        fun start(context: Context, mix: MixContent) {
            start(context, arrayListOf(mix), 0)
        }

        fun start(context: Context, mixes: List<MixContent>, offset: Int) {
            context.startActivity(createIntent(context, mixes, offset, null))
        }

        /**
         * No mixes means no "mixes" extra, so onCreate creates a new mix.
         */
        fun startNewMix(context: Context) {
            context.startActivity(createIntent(context, null as List<MixContent>?, 0, null))
        }

        /**
         * The passed offset is not used; a single mix always opens at offset 0.
         */
        fun createIntent(context: Context, mix: MixContent, offset: Int, trackIdsToAdd: ArrayList<String>?): Intent {
            return createIntent(context, arrayListOf(mix), 0, trackIdsToAdd)
        }

        fun createIntent(context: Context, mixes: List<MixContent>?, offset: Int, trackIdsToAdd: ArrayList<String>?): Intent {
            val intent = Intent(context, MixInfoActivity::class.java)
            // A null or empty list writes no "mixes" extra, which onCreate reads as a request for
            // a new mix.
            if (mixes != null && mixes.size > 0) {
                intent.putParcelableArrayListExtra("mixes", mixes as ArrayList<MixContent>)
            }
            intent.putExtra("offset", offset)
            // Only a non-empty id list is written, so onCreate adds tracks only when there are
            // some to add.
            if (trackIdsToAdd != null && trackIdsToAdd.size > 0) {
                intent.putStringArrayListExtra("track_ids_to_add", trackIdsToAdd)
            }
            return intent
        }

    }
}
