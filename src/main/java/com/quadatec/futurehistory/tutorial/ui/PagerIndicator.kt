/*
 * Draws a horizontal row of page dots, plus one highlighted dot that slides across them as a
 * ViewPager scrolls. setPageCount rebuilds the children with the static dots first and the moving
 * dot last, so the moving dot is drawn over them. onPageScrolled stores the page and its
 * fractional offset and requests a layout. onLayout then places the moving dot at that fractional
 * position. Page selections are not drawn here and are only forwarded to pageSelectedListener.
 */
package com.quadatec.futurehistory.tutorial.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.annotation.IntRange
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.ViewPager
import app.styleable.StyleableAttrs
import com.quadatec.futurehistory.taunusstein.R

class PagerIndicator(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs), ViewPager.OnPageChangeListener {

    private @DrawableRes var selectedDotRes = 0
    private @DrawableRes var dotRes = 0
    private var dotCount = 0
    private var dotSize = 0
    private var dotMargin = 0
    private lateinit var movingDot: View
    private var currentPosition = 0
    /**
     * Fraction of the way from currentPosition toward the next page, as reported by the pager.
     */
    private var positionOffset = 0f

    var pageSelectedListener: PageSelectedListener? = null

    init {
        readAttributes(context, attrs)
    }

    private fun createDot(@DrawableRes drawableRes: Int): View {
        val view = View(context)
        view.layoutParams = LayoutParams(dotSize, dotSize)
        addView(view)
        view.background = ResourcesCompat.getDrawable(resources, drawableRes, null)
        return view
    }

    /**
     * Any value missing from the styled attributes, or every value when attrs is null, falls back
     * to the same drawable and dimension resources. The typed array is recycled even if a read
     * throws.
     */
    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val typedArray = context.theme.obtainStyledAttributes(attrs, StyleableAttrs.pagerIndicator, 0, 0)
            try {
                selectedDotRes = typedArray.getResourceId(R.styleable.PagerIndicator_selectedDot,
                        R.drawable.view_pager_dot_indicator_selected)
                dotRes = typedArray.getResourceId(R.styleable.PagerIndicator_dot,
                        R.drawable.view_pager_dot_indicator)

                dotSize = typedArray.getDimensionPixelSize(R.styleable.PagerIndicator_dotSize,
                        resources.getDimension(R.dimen.dot_indicator_size).toInt())
                dotMargin = typedArray.getDimensionPixelSize(R.styleable.PagerIndicator_dotMargin,
                        resources.getDimension(R.dimen.dot_indicator_margin).toInt())
            } finally {
                typedArray.recycle()
            }
        } else {
            selectedDotRes = R.drawable.view_pager_dot_indicator_selected
            dotRes = R.drawable.view_pager_dot_indicator

            dotSize = resources.getDimension(R.dimen.dot_indicator_size).toInt()
            dotMargin = resources.getDimension(R.dimen.dot_indicator_margin).toInt()
        }
        // Sample dots for the layout editor preview
        if (isInEditMode) {
            setPageCount(13)
            onPageSelected(1)
        }
    }

    override fun onPageSelected(position: Int) {
        pageSelectedListener?.onPageSelected(position)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        currentPosition = position
        this.positionOffset = positionOffset
        // Each scroll step triggers a new layout, so the moving dot tracks the swipe continuously.
        requestLayout()
    }

    override fun onPageScrollStateChanged(state: Int) {
        // do nothing here
    }

    fun setPageCount(@IntRange(from = 1) count: Int) {
        dotCount = count
        // Removing the old children first keeps a repeated call from stacking dots. onLayout
        // relies on child indices 0 until dotCount being the static dots.
        removeAllViews()
        for (i in 0 until dotCount) {
            createDot(dotRes)
        }
        movingDot = createDot(selectedDotRes)
        // Only forwards position 0 to the listener, if one is set. The moving dot's place still
        // comes from the last scroll values.
        this.onPageSelected(0)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Nothing is placed until setPageCount has run, which also keeps movingDot from being read
        // before it is assigned.
        if (dotCount <= 0) {
            return
        }
        val width = right - left - paddingLeft - paddingRight
        // dx is the spare width, which is halved to center the row. Example: 3 dots of size 10
        // with margin 5 take 3*15-5 = 40 px, so in 100 px of inner width dx is 60 and the row
        // starts 30 px past the left padding.
        val dx = width - (dotCount * (dotSize + dotMargin) - dotMargin)
        val left = paddingLeft + dx / 2
        val top = paddingTop
        val bottom = paddingTop + dotSize
        for (i in 0 until dotCount) {
            val child = getChildAt(i)
            child.layout(left + i * (dotSize + dotMargin), top, left + dotSize + i * (dotSize + dotMargin), bottom)
        }
        // With position 1 and offset 0.5, the moving dot sits 1.5 steps of 15 px, which is 22.5
        // px, from the row start, and the toInt truncates that to 22.
        val offset = currentPosition + positionOffset
        movingDot.layout((left + offset * (dotSize + dotMargin)).toInt(), top, (left + dotSize + offset * (dotSize + dotMargin)).toInt(), bottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = dotCount * (dotSize + dotMargin) - dotMargin + paddingLeft + paddingRight
        // The parent's specs are replaced by AT_MOST specs sized to the dot row plus padding, so
        // getDefaultSize returns exactly that size.
        val widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST)
        val height = dotSize + paddingTop + paddingBottom
        val heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
                getDefaultSize(suggestedMinimumHeight, heightMeasureSpec))
    }

    interface PageSelectedListener {
        fun onPageSelected(position: Int)
    }
}
