/*
 * Hosts one of four preference screens inside a single settings activity, chosen by an integer
 * extra that start() puts in the launch intent. onCreate maps that id to a preference fragment and
 * a toolbar title, wires the back button to finish, and swaps the fragment into the content view.
 * An unknown id finishes the activity and returns before any toolbar setup.
 */
package com.valrelor.beat.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceFragment
import android.view.View
import com.valrelor.beat.R
import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.widgets.toolbar.TitleToolbar

class SubPreferenceActivity : BeatActivity() {

    private lateinit var titleView: TitleToolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // finish() does not stop onCreate. When the extra is absent, getIntExtra below yields -1,
        // which falls to the else branch and returns.
        if (intent == null || !intent.hasExtra(EXTRA_FRAGMENT_ID)) {
            finish()
        }

        setContentView(R.layout.activity_settings)

        titleView = findViewById(R.id.title_view) as TitleToolbar

        // -1 matches no screen id, so it ends up in the else branch.
        val fragmentId = intent.getIntExtra(EXTRA_FRAGMENT_ID, -1)
        val fragment: PreferenceFragment
        val title: String
        if (fragmentId == PREFERENCE_FRAGMENT_PLAY) {
            fragment = PlayingPreferenceFragment()
            title = getString(R.string.settings_playing)
        } else if (fragmentId == PREFERENCE_FRAGMENT_DOWNLOAD) {
            fragment = DownloadPreferenceFragment()
            title = getString(R.string.settings_download)
        } else if (fragmentId == PREFERENCE_FRAGMENT_PRIVACY_BLOCK) {
            fragment = PrivacyAndBlockPreferenceFragment()
            title = getString(R.string.settings_privacy_block)
        } else if (fragmentId == PREFERENCE_FRAGMENT_CONNECT_SNS) {
            fragment = ConnectSnsPreferenceFragment()
            title = getString(R.string.settings_connect_sns)
        } else {
            finish()

            return
        }

        titleView.setTitle(title)
        titleView.hideSearchButton()
        titleView.setBackButtonOnClickListener(View.OnClickListener { finish() })
        // These are android.preference fragments, so they go through the framework fragment
        // manager rather than a support one.
        fragmentManager.beginTransaction().replace(R.id.content, fragment).commit()
    }

    companion object {

        private val EXTRA_FRAGMENT_ID = "fragmentId"

        /**
         * Valid fragmentId values are 0 to 3; any other value makes the activity close at once.
         */
        private val PREFERENCE_FRAGMENT_PLAY = 0
        private val PREFERENCE_FRAGMENT_DOWNLOAD = 1
        private val PREFERENCE_FRAGMENT_PRIVACY_BLOCK = 2
        private val PREFERENCE_FRAGMENT_CONNECT_SNS = 3

        fun start(context: Context, fragmentId: Int) {
            val intent = Intent(context, SubPreferenceActivity::class.java)
            intent.putExtra(EXTRA_FRAGMENT_ID, fragmentId)
            context.startActivity(intent)
        }
    }
}
