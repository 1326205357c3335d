/*
 * Draws one filled bar over the slot of the selected tab, after splitting the view's width evenly
 * by the tab count. The count and the bar color come from XML attributes, and the setters redraw
 * the view when either value changes.
 */
package com.valrelor.beat.widgets.toolbar

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.valrelor.beat.R

class UnderlineTabIndicator : View {

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // When the attributes are missing, the count defaults to 1 (the bar fills the full width)
        // and the color defaults to 0, which is fully transparent.
        val ta: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.UnderlineTabIndicator)
        tabsCount = ta.getInteger(R.styleable.UnderlineTabIndicator_uti_tabsCount, 1)
        selectedColor = ta.getColor(R.styleable.UnderlineTabIndicator_uti_selectedColor, 0x0)
        ta.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val paint = Paint()
        paint.color = selectedColor

        val width = measuredWidth
        val height = measuredHeight
        // Integer division: with a width of 301 and 3 tabs, each slot is 100 wide, so tab 1 is
        // drawn from 100 to 200 and the last pixel is never covered.
        val _fullWidth = width / tabsCount
        val _left = _fullWidth * currentTab
        canvas.drawRect(_left.toFloat(), 0f, (_left + _fullWidth).toFloat(), height.toFloat(), paint)
    }

    private var tabsCount: Int = 0
    private var selectedColor: Int = 0
    /**
     * Assigning this field directly does not redraw the view; setCurrentTab calls invalidate()
     * after setting it.
     */
    internal var currentTab: Int = 0

    fun setTabsCount(tabsCount: Int) {
        this.tabsCount = tabsCount
        invalidate()
    }

    fun setCurrentTab(currentTab: Int) {
        this.currentTab = currentTab
        invalidate()
    }

}
