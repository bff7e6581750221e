/*
 * Offers three ways to set the distance origin in the activity-scoped ContactViewModel: open a zip
 * entry dialog, use the device location, or clear the origin. Each button acts and then dismisses
 * this dialog. The location request goes through the host activity, so its responder writes to the
 * model after this dialog may already be gone.
 */
package com.velvetro.cfframework.view.dialog

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider

import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import cyvotec.ContactViewModel

class DistanceDialog : DialogFragment() {

    var ccHost: CCHostActivity? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CCHostActivity) {
            ccHost = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(LayoutIds.distanceDialog, container, false)
        ccHost?.let { host ->
            val model = ViewModelProvider(host).get(ContactViewModel::class.java)
            v.findViewById<TextView>(ResIds.zipButton)?.setOnClickListener {
                val dialog = ZipDialog()
                // Shown on the host's fragment manager, so it stays up after this dialog dismisses
                // itself.
                dialog.show(host.supportFragmentManager, "ZipDialog")
                dismiss()
            }
            v.findViewById<TextView>(ResIds.locationButton)?.setOnClickListener {
                host.requestLocation(object : CCHostActivity.LocationResponder {
                    override fun dataRetrieved(location: Location?) {
                        // The callback may run after dismissal; a null location stores empty
                        // strings for both coordinates, leaving the origin unset.
                        model.latitude.value = location?.latitude?.toString() ?: ""
                        model.longitude.value = location?.longitude?.toString() ?: ""
                    }
                })
                // Dismissed right away without waiting for the location; the model, not this
                // dialog, receives the result.
                dismiss()
            }
            // Clears the location and zip filter
            v.findViewById<TextView>(ResIds.clearButton)?.setOnClickListener {
                // All three are set to empty strings, the same value a missing location leaves for
                // the coordinates.
                model.latitude.value = ""
                model.longitude.value = ""
                model.zip.value = ""
                dismiss()
            }
        }
        return v
    }
}
