/*
 * Builds a two-button AlertDialog from constructor values and forwards button clicks to the
 * optional ConfirmListener. Both click handlers do nothing when the listener is null.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.quadatec.futurehistory.taunusstein.R

/**
 * Yes/no dialog: the positive button calls onConfirm, the negative hands this fragment to
 * onCancel. The system recreates it without a listener; that copy closes itself, since the
 * activity shows the dialog again.
 */
internal class ConfirmDialogFragment(
    private val title: String? = null,
    private val message: String = "",
    private val listener: ConfirmListener? = null
) : DialogFragment() {

    /**
     * Only the OK and Cancel string resources are ever used, since nothing in this class reassigns
     * these labels.
     */
    private var positiveLabel: Int = R.string.option_ok
    private var negativeLabel: Int = R.string.option_cancel

    private fun onPositiveClick(dialogInterface: DialogInterface, which: Int) {
        listener?.onConfirm()
    }

    private fun onNegativeClick(dialogInterface: DialogInterface, which: Int) {
        listener?.onCancel(this)
    }

    interface ConfirmListener {
        fun onConfirm()
        fun onCancel(dialog: DialogFragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Title, message and listener live only in fields, not in arguments, so a system-recreated
        // instance has all three at their defaults. Dismissing here keeps that empty copy from
        // appearing.
        if (listener == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Requires an attached activity; without one this throws IllegalStateException rather than
        // returning a dialog.
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            // A null title leaves the dialog untitled, while the message falls back to an empty
            // string.
            if (title != null) {
                builder.setTitle(title)
            }
            builder
                .setMessage(message)
                .setPositiveButton(positiveLabel, ::onPositiveClick)
                .setNegativeButton(negativeLabel, ::onNegativeClick)
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Making the fragment non-cancelable means back presses and outside taps do nothing, so
        // only the two buttons close it.
        isCancelable = false
        return super.onCreateView(inflater, container, savedInstanceState)
    }
}
