/*
 * Shows the news feed under a titled toolbar by placing a NewsFragment into the layout's
 * container.
 */
package com.valrelor.beat.activities

import android.os.Bundle

import com.valrelor.beat.R
import com.valrelor.beat.home.NewsFragment
import com.valrelor.beat.widgets.toolbar.TitleToolbar
import com.valrelor.beat.utils.string

class NewsActivity: BeatActivity() {
    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        setContentView(R.layout.activity_news)

        (findViewById(R.id.title_toolbar) as TitleToolbar).setTitle(string(R.string.tab_my_news))

        // Adds a new fragment on every onCreate call, whether or not saved state was passed in.
        supportFragmentManager
                .beginTransaction()
                .add(R.id.container, NewsFragment.newInstance())
                .commit()
    }
}
