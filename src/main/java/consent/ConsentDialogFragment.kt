package consent

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.quadatec.futurehistory.taunusstein.R

/** Asks whether a game tour is to be played as a game; the answer goes to the listener. */
class ConsentDialogFragment(private val listener: Listener? = null) : DialogFragment() {

    fun interface Listener {
        fun onResult(accepted: Boolean)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.consent_dialog_title)
            .setMessage(R.string.consent_dialog_message)
            .setPositiveButton(R.string.option_yes) { _, _ -> listener?.onResult(true) }
            .setNegativeButton(R.string.option_no) { _, _ -> listener?.onResult(false) }
            .create()
    }
}
