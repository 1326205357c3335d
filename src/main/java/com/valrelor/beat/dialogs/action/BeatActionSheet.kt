/*
 * Builds a bottom action sheet: a frameless dialog with a transparent window, a dimmed backdrop
 * and a slide animation, around a base layout that holds an item list and a cancel button.
 * onCreateView binds the views, wires dismissal, then calls the subclass's setContent, which fills
 * the list through setItems and optionally setHeader. setItems clears the list, so a header must
 * be added after it or it is wiped.
 */
package com.valrelor.beat.dialogs.action

import com.valrelor.beat.utils.color
import com.valrelor.beat.utils.dimen
import com.valrelor.beat.utils.px
import com.valrelor.beat.utils.string
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.valrelor.beat.R
import com.valrelor.beat.dialogs.BeatDialogFragment

abstract class BeatActionSheet : BeatDialogFragment() {

    private lateinit var background: View
    protected lateinit var lvItems: LinearLayout
    private lateinit var btnCancel: Button

    /**
     * Title is a string resource id, resolved in setItems; an imgResource of 0 means the row shows
     * no icon.
     */
    class ActionSheetItem {
        val imgResource: Int
        val title: Int
        val subTitle: String?
        val clickListener: View.OnClickListener

        constructor(imgResource: Int, title: Int, clickListener: View.OnClickListener) {
            this.imgResource = imgResource
            this.title = title
            this.subTitle = null
            this.clickListener = clickListener
        }

        constructor(imgResource: Int, title: Int, subTitle: String?, clickListener: View.OnClickListener) {
            this.imgResource = imgResource
            this.title = title
            this.subTitle = subTitle
            this.clickListener = clickListener
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.WhiteTransparentTheme)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent window background lets only the inflated layout's own background show.
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    override fun onStart() {
        super.onStart()

        // The window is only styled when a dialog exists.
        if (dialog != null) {
            val dialogWindow = dialog.window
            val windowParams = dialogWindow.attributes
            // The 0.5 dim only applies because FLAG_DIM_BEHIND is added below, and the attributes
            // are assigned back so the window picks up the change.
            windowParams.dimAmount = 0.5f
            windowParams.flags = windowParams.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
            dialogWindow.attributes = windowParams
            dialogWindow.setWindowAnimations(R.style.SlideDialogWindowAnimation)
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.layout_action_sheet_base, container, false)

        // The non-null assertion throws if inflation returned null or the layout lacks this id.
        background = view?.findViewById<View>(R.id.background)!!
        lvItems = view?.findViewById<View>(R.id.lv_items) as LinearLayout
        btnCancel = view?.findViewById<View>(R.id.btn_cancel) as Button

        background.setOnClickListener {
            dialog.dismiss()
        }

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        // Runs after lvItems is bound, so subclasses can use it inside setContent.
        setContent()
        return view
    }

    abstract fun setContent()

    protected fun setHeader(view: View) {
        // Both views go in at index 0, so the header lands above its divider; a list [A, d]
        // becomes [H, d, A, d].
        lvItems.addView(createDivider(), 0)
        lvItems.addView(view, 0)
    }

    protected fun setItems(items: List<ActionSheetItem>, verticalSubtitle: Boolean) {
        // Removes every earlier row, including any header already added.
        lvItems.removeAllViews()

        items.forEach {
            // Inflated without a parent, so the row's layout params are set explicitly below.
            val item = LayoutInflater.from(activity).inflate(R.layout.asheet_list_item, null)
            val ivIcon = item.findViewById<View>(R.id.iv_icon) as ImageView
            val txtAction = item.findViewById<View>(R.id.txt_action) as TextView
            val txtActionInfo = item.findViewById<View>(R.id.txt_action_info) as TextView
            val txtDescription = item.findViewById<View>(R.id.txt_description) as TextView

            item.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    dimen(R.dimen.action_sheet_button_height))
            // An icon id of 0 collapses the icon view instead of loading a resource.
            if (it.imgResource == 0)
                ivIcon.visibility = View.GONE
            else
                ivIcon.setImageResource(it.imgResource)
            txtAction.text = string(it.title)
            item.setOnClickListener(it.clickListener)

            // verticalSubtitle shows the subtitle in the description view below the title,
            // otherwise in the inline info view; a null subtitle leaves both as the layout defines
            // them.
            if (it.subTitle != null) {
                if (verticalSubtitle) {
                    txtDescription.text = it.subTitle
                    txtDescription.visibility = View.VISIBLE
                } else {
                    txtActionInfo.text = it.subTitle
                    txtActionInfo.visibility = View.VISIBLE
                }
            }

            lvItems.addView(item)
            // Every row, including the last, is followed by a divider.
            lvItems.addView(createDivider())
        }
    }

    protected fun setItems(items: List<ActionSheetItem>) {
        setItems(items, false)
    }

    private fun createDivider(): View {
        val divider = View(activity)

        // The divider is full width and px(1) high.
        divider.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(1))
        divider.setBackgroundColor(color(R.color.beat_pale_gray_second))

        return divider
    }
}
