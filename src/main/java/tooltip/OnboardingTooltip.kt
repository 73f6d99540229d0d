package tooltip

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.quadatec.futurehistory.taunusstein.R

/**
 * A text bubble next to a view (above it for a TOP gravity, else below it); a tap anywhere closes
 * it.
 */
class OnboardingTooltip(private val anchor: View, text: String, private val gravity: Int) {

    private val popup = PopupWindow(
        TextView(anchor.context).apply {
            this.text = text
            val padding = (12 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            setTextColor(ContextCompat.getColor(context, R.color.white))
            setBackgroundColor(ContextCompat.getColor(context, R.color.primary))
        },
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        true
    ).apply { isOutsideTouchable = true }

    fun setOnDismissListener(listener: PopupWindow.OnDismissListener?) = popup.setOnDismissListener(listener)

    /** Does nothing while it shows or while the view is not attached to a window. */
    fun show() {
        if (popup.isShowing || anchor.windowToken == null) return
        val content = popup.contentView
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val above = gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.TOP
        popup.showAsDropDown(anchor, 0, if (above) -(anchor.height + content.measuredHeight) else 0)
    }

    fun isShowing() = popup.isShowing

    fun dismiss() = popup.dismiss()
}
