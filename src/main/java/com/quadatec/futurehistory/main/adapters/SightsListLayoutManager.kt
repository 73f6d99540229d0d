/*
 * A linear layout manager whose vertical scrolling a caller can switch off and back on at runtime.
 */
package com.quadatec.futurehistory.main.adapters

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

class SightsListLayoutManager(context: Context) : LinearLayoutManager(context) {

    private var scrollEnabled = true

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    override fun canScrollVertically(): Boolean {
        // Disabled always wins; when enabled, the base class still decides.
        return scrollEnabled && super.canScrollVertically()
    }
}
