/*
 * Shows an AlertDialog with an optional title, a styled message and an OK button. Every value is
 * read from the arguments bundle on each access rather than stored in fields.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.quadatec.futurehistory.taunusstein.R

/**
 * A Spanned message with a single OK button; cancelable decides whether back and outside taps
 * close it. All three are kept in the arguments, so the system can recreate the fragment.
 */
internal class MessageDialogFragment() : DialogFragment() {

    /**
     * bundleOf stores the Spanned as a CharSequence and stores a null title as a null entry. Both
     * are read back through the getters below.
     */
    constructor(title: String? = null, message: Spanned, cancelable: Boolean = true) : this() {
        arguments = bundleOf("title" to title, "message" to message, "cancelable" to cancelable)
    }

    /**
     * requireArguments throws IllegalStateException if the no-argument constructor was used and no
     * arguments were set afterwards.
     */
    private val title get() = requireArguments().getString("title")
    private val message get() = requireArguments().getCharSequence("message")
    /**
     * getBoolean yields false when the key is absent, so a fragment without this entry cannot be
     * cancelled.
     */
    private val cancelable get() = requireArguments().getBoolean("cancelable")

    private fun onOkClick(dialogInterface: DialogInterface, which: Int) {
        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            if (title != null) {
                builder.setTitle(title)
            }
            builder
                .setMessage(message)
                .setPositiveButton(R.string.option_ok, ::onOkClick)
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Applies the stored flag each time the view is created, so a recreated fragment keeps the
        // same cancel behaviour.
        isCancelable = cancelable
        return super.onCreateView(inflater, container, savedInstanceState)
    }
}
