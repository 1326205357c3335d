/*
 * Shows a frameless, title-less guide dialog with an HTML hint and an image over a background
 * dimmed by 80 percent. onCreate sets the frameless style. onCreateDialog makes the window
 * transparent and stops outside touches from cancelling it. onStart applies the dim and a fade
 * animation. onCreateView fills in the text, sets the image margins from the screen width, and
 * makes a tap on the background view the way to dismiss the dialog.
 */
package com.valrelor.beat.dialogs

import com.valrelor.beat.utils.string

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.valrelor.beat.R
import com.valrelor.beat.utils.ScreenUtil

class MixTrackSortGuideDialog : BeatDialogFragment() {

    private lateinit var background: View
    private lateinit var txtGuide: TextView
    private lateinit var ivGuide: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.BlackToolbarTheme);
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: Dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Because outside touches do not cancel the dialog, the background click listener set up
        // in onCreateView is what closes it.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onStart() {
        super.onStart()

        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            val windowParams = window.attributes
            windowParams.dimAmount = 0.8f
            // The dim flag is OR'd in so that the window's other flags are kept.
            windowParams.flags = windowParams.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
            window.attributes = windowParams
            window.setWindowAnimations(R.style.FadeDialogWindowAnimation)
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater!!.inflate(R.layout.dialog_mix_track_sort_guide, viewGroup, true)

        background = v.findViewById<View>(R.id.background)
        txtGuide = v.findViewById(R.id.txt_guide) as TextView
        ivGuide = v.findViewById(R.id.iv_guide) as ImageView

        val txt = Html.fromHtml(string(R.string.mix_track_sort_guide))
        txtGuide.text = txt

        // The margins scale with the display width. For a 1080 px wide screen, the left margin is
        // 54 and the right margin is 47 (47.52 truncated).
        val size = ScreenUtil.getDisplaySize().x
        val leftMargin = (size * 0.05).toInt()
        val rightMargin = (size * 0.044).toInt()

        val params = ivGuide.layoutParams as LinearLayout.LayoutParams
        params.leftMargin = leftMargin
        params.rightMargin = rightMargin
        ivGuide.layoutParams = params

        // A tap anywhere on the background view dismisses the guide.
        background.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
            }
        })

        return v
    }

    companion object
}
