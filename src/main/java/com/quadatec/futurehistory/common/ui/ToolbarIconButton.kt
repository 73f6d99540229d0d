/*
 * A toolbar button that shows optional text between optional start and end icons. The init block
 * inflates the layout into this view first, then reads the styled attributes and passes them
 * through the property setters. That order matters, because each child view is looked up lazily by
 * id and only exists once the layout has been inflated. A null icon is hidden with GONE, so it
 * takes no space in the row.
 */
package com.quadatec.futurehistory.common.ui

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.styleable.StyleableAttrs

import com.quadatec.futurehistory.taunusstein.R

class ToolbarIconButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = R.style.ToolbarIconButton
) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Each lazy lookup runs on first access, which comes after inflate() in init. This lets the
     * setters used by applyAttributes find the child views.
     */
    private val drawableStartView: ImageView by lazy { findViewById<ImageView>(R.id.drawable_start) }
    private val drawableEndView: ImageView by lazy { findViewById<ImageView>(R.id.drawable_end) }
    private val textView: TextView by lazy { findViewById<TextView>(R.id.text) }

    var text: CharSequence? = null
        get() = field
        set(value) {
            field = value
            // The setter pushes the value straight into the label, so the label and the field stay
            // the same.
            textView.text = field
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.toolbar_icon_button, this)
        // Attribute values in the XML win over defStyleAttr, which wins over the ToolbarIconButton
        // default style. The TypedArray is recycled right after it is read.
        context.obtainStyledAttributes(attrs, StyleableAttrs.ToolbarIconButton, defStyleAttr, defStyleRes).run {
            applyAttributes(this)
            recycle()
        }
    }

    private fun applyAttributes(typedArray: TypedArray) {
        // The text colour attribute is not read.
        text = typedArray.getString(R.styleable.ToolbarIconButton_android_text)
        drawableStart = typedArray.getDrawable(R.styleable.ToolbarIconButton_android_drawableStart)
        drawableEnd = typedArray.getDrawable(R.styleable.ToolbarIconButton_android_drawableEnd)
    }

    var drawableStart: Drawable?
        get() = drawableStartView.drawable
        set(value) {
            val visibility = if (value != null) View.VISIBLE else View.GONE
            drawableStartView.visibility = visibility
            drawableStartView.setImageDrawable(value)
        }

    var drawableEnd: Drawable?
        get() = drawableEndView.drawable
        set(value) {
            val visibility = if (value != null) View.VISIBLE else View.GONE
            drawableEndView.visibility = visibility
            drawableEndView.setImageDrawable(value)
        }
}
