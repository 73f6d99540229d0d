package app.styleable

import com.quadatec.futurehistory.taunusstein.R

/** The attribute arrays of the app's custom views (the declare-styleables in res/values). */
object StyleableAttrs {
    @JvmField val pagerIndicator: IntArray = R.styleable.PagerIndicator
    @JvmField val SimplePieProgress: IntArray = R.styleable.SimplePieProgress
    @JvmField val ToolbarIconButton: IntArray = R.styleable.ToolbarIconButton
    @JvmField val circleIndicatorView: IntArray = R.styleable.CircleIndicatorView
}
