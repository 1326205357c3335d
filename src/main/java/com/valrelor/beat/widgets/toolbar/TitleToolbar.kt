/*
 * Builds a toolbar view from the title_toolbar layout, holding a back button, a title with an
 * optional subtitle, a container of extra buttons, and a search button. The constructor inflates
 * the layout, keeps references to its child views, and installs default actions: back finishes the
 * host Activity, and search opens SearchActivity. The public methods then change those same child
 * views in place. Callers can replace the default listeners, icons and visibility at any time
 * after construction.
 */
package com.valrelor.beat.widgets.toolbar

import com.valrelor.beat.utils.px

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.valrelor.beat.R
import com.valrelor.beat.preference.BeatPreference
import com.valrelor.beat.search.SearchActivity

class TitleToolbar : LinearLayout {

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Both shorter constructors delegate here, so every lateinit field below is assigned before
     * any public method can run.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        orientation = LinearLayout.VERTICAL
        LinearLayout.inflate(context, R.layout.title_toolbar, this)

        btnBack = findViewById(R.id.btn_back) as ImageButton
        txtTitle = findViewById(R.id.txt_title) as TextView
        txtSubtitle = findViewById(R.id.txt_subtitle) as TextView
        additionalContainer = findViewById(R.id.additional_container) as LinearLayout
        btnMusicSearch = findViewById(R.id.btn_music_search) as ImageButton
        toolbarBackground = findViewById(R.id.toolbar_background)
        toolbarShadow = findViewById(R.id.toolbar_shadow)

        // The search button is hidden only at construction; a later replaceSearchButton call with
        // a non-zero icon shows it again.
        if (BeatPreference.isGlobalVersion()) {
            btnMusicSearch.visibility = View.GONE
        }

        // When the view's context is not an Activity, the default back click does nothing;
        // setBackButtonOnClickListener replaces this handler entirely.
        btnBack.setOnClickListener {
            if(this.context is Activity) {
                (this.context as Activity).finish()
            }
        }
        btnMusicSearch.setOnClickListener {
            val intent = Intent(this.context, SearchActivity::class.java)
            this.context.startActivity(intent)
        }
    }

    fun setTitle(title: String) {
        // A drawable id of 0 means no trailing icon, and a null listener removes any click handler
        // from the title.
        setTitle(title, 0, null, true)
    }

    fun setTitle(title: String, titleDrawable: Int, listener: View.OnClickListener?, setBoldStyle: Boolean) {
        txtTitle.text = title
        txtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, titleDrawable, 0)
        txtTitle.compoundDrawablePadding = px(6)
        txtTitle.setOnClickListener(listener)

        // The current typeface is passed in so its family is kept and only the bold or normal
        // style changes.
        txtTitle.typeface = Typeface.create(txtTitle.typeface, if (setBoldStyle) Typeface.BOLD else Typeface.NORMAL)
    }

    /**
     * A non-empty subtitle is shown and shrinks the title to 16dp. An empty or null subtitle
     * clears the text but leaves the visibility and title size as they were.
     */
    fun setSubtitle(subtitle: String?) {
        txtSubtitle.text = subtitle
        if (!TextUtils.isEmpty(subtitle)) {
            txtSubtitle.visibility = View.VISIBLE
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        }
    }

    fun addAdditionalTextButton(textColorResId: Int, textString: String, clickListener: View.OnClickListener): TextView {
        val newBtn = TextView(context)
        newBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        newBtn.setPadding(px(5), px(5), px(20), px(5))
        newBtn.setTextColor(context.resources.getColorStateList(textColorResId))
        newBtn.text = textString
        newBtn.setOnClickListener(clickListener)

        // Index 0 puts each new button ahead of the ones added earlier in the container's child
        // order, so the last button added comes first.
        additionalContainer.addView(newBtn, 0)
        return newBtn
    }

    fun addAdditionalImageButton(buttonResId: Int, clickListener: View.OnClickListener): ImageButton {
        val newBtn = ImageButton(context)
        newBtn.layoutParams = LinearLayout.LayoutParams(px(48), px(48))
        val outValue = TypedValue()
        // This resolves the theme's action-bar item background to a resource id, so added buttons
        // use the same background as the toolbar's own items.
        context.theme.resolveAttribute(R.attr.actionBarItemBackground, outValue, true)
        newBtn.setBackgroundResource(outValue.resourceId)
        newBtn.setImageResource(buttonResId)
        newBtn.setOnClickListener(clickListener)

        additionalContainer.addView(newBtn, 0)
        return newBtn
    }

    fun removeAdditionalButton(button: ImageButton?) {
        additionalContainer.removeView(button)
    }

    fun setBackButtonImageResource(buttonResId: Int) {
        btnBack.setImageResource(buttonResId)
    }

    fun setBackButtonOnClickListener(listener: View.OnClickListener) {
        btnBack.setOnClickListener(listener)
    }

    fun replaceSearchButton(iconResId: Int, listener: View.OnClickListener?) {
        if (iconResId == 0) {
            btnMusicSearch.visibility = View.GONE
        } else {
            btnMusicSearch.visibility = View.VISIBLE
            btnMusicSearch.setImageResource(iconResId)
        }
        // A null listener keeps whichever listener the search button already has, which by default
        // opens SearchActivity.
        if (listener != null) {
            btnMusicSearch.setOnClickListener(listener)
        }
    }

    fun hideSearchButton() {
        btnMusicSearch.visibility = View.GONE
    }

    /**
     * The alpha fades the background, the shadow and both text views; the back, search and extra
     * buttons stay fully opaque.
     */
    fun setBackgroundAlpha(alpha: Float) {
        toolbarBackground.alpha = alpha
        toolbarShadow.alpha = alpha

        txtTitle.alpha = alpha
        txtSubtitle.alpha = alpha
    }

    private lateinit var btnBack: ImageButton
    private lateinit var txtTitle: TextView
    /**
     * Unlike the other child views, this one is public, so callers can reach the subtitle view
     * directly.
     */
    lateinit var txtSubtitle: TextView
    private lateinit var additionalContainer: LinearLayout
    private lateinit var btnMusicSearch: ImageButton
    private lateinit var toolbarBackground: View
    private lateinit var toolbarShadow: View
    private val DEFAULT_BUTTON_SIZE_DP = 48

}
