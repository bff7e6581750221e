/*
 * Asks for a ZIP code and, when it has exactly five characters, stores it in the activity-scoped
 * contact ViewModel and closes; otherwise an alert is shown and the dialog stays open. The buttons
 * are wired only when the dialog is attached to a CCHostActivity.
 */
package com.velvetro.cfframework.view.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider

import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds

import cyvotec.ContactViewModel

class ZipDialog : DialogFragment() {
    var ccHost: CCHostActivity? = null
    var zipEdit: EditText? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CCHostActivity) {
            ccHost = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val v = inflater.inflate(LayoutIds.dialogZip, container, false)
        ccHost?.let { host ->
            zipEdit = v.findViewById(ResIds.zipEdit)
            val vmodel = ViewModelProvider(host).get(ContactViewModel::class.java)
            v.findViewById<TextView>(ResIds.okButton)?.setOnClickListener {
                // If the field is missing, the text becomes "null", four characters long, so it is
                // rejected.
                val zip = zipEdit?.text.toString()
                // Only the length is checked, so "abcde" passes while "1234" or "123456" raise the
                // alert.
                if (5 != zip.length) {
                    // The alert is built on the host activity, and its button only closes the
                    // alert, leaving the dialog open for another try.
                    AlertDialog.Builder(host)
                        .setNeutralButton(StringIds.alertButton) { _: DialogInterface?, _: Int -> }
                        .setTitle(StringIds.invalidZipTitle)
                        .setMessage(StringIds.invalidZipMessage).show()
                } else {
                    // Because the ViewModel belongs to the activity, the stored ZIP remains
                    // available after this dialog is dismissed.
                    vmodel.zip.value = zip
                    dismiss()
                }
            }
            v.findViewById<TextView>(ResIds.cancelButton)?.setOnClickListener {
                dismiss()
            }
        }
        return v
    }
}
