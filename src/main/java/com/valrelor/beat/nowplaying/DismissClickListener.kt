/*
 * Closes whichever dialog delivered the button press, whichever button was pressed.
 */
package com.valrelor.beat.nowplaying

import android.content.DialogInterface

class DismissClickListener(fragment: RadioTrackFragment) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }
}
