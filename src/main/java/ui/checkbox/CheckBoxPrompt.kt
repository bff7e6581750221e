package ui.checkbox

import android.widget.CheckBox
import com.afollestad.materialdialogs.MaterialDialog

/**
 * Returns the check box prompt from the dialog's buttons layout.
 */

fun MaterialDialog.getCheckBoxPrompt2(): CheckBox {
        // Assumes the buttons layout of the dialog view exposes a check box prompt.
        return view.buttonsLayout!!.checkBoxPrompt
    }
