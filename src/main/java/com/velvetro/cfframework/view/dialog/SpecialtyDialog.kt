/*
 * Shows a list of specialties from a ViewModel shared with the host activity and writes the user's
 * pick, or a reset on cancel, back into that ViewModel before dismissing. All wiring happens only
 * when the dialog is attached to a CCHostActivity; otherwise the bare inflated layout is returned.
 * The click callback and the list observer work on the same specialties list, and the progress bar
 * hides once a list arrives.
 */
package com.velvetro.cfframework.view.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import app.directory.SpecialtyAdapter
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds

import com.velvetro.cfframework.model.CFSpecialty

import cyvotec.SpecialtyViewModel

class SpecialtyDialog : DialogFragment() {

    var ccHost: CCHostActivity? = null
    var progressBar: ProgressBar? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CCHostActivity) {
            // The host is needed so the ViewModel is scoped to the activity, letting the selection
            // outlive this dialog.
            ccHost = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val v = inflater.inflate(LayoutIds.dialogSpecialty, container, false)
        ccHost?.let {
            v.findViewById<TextView>(ResIds.dialogTitle).text = it.getString(StringIds.specialtyDialogTitle)
            progressBar = v.findViewById(ResIds.progressBar)
            val specsList = v.findViewById<RecyclerView>(ResIds.specialtyList)
            val vmodel = ViewModelProvider(it).get(SpecialtyViewModel::class.java)
            adapter = SpecialtyAdapter(inflater) { sel ->
                run {
                    // The clicked item's adapter index is used against the ViewModel's list, so
                    // both must hold the same order; if that list is null an empty CFSpecialty is
                    // stored instead.
                    val ndx = adapter.indexOfItem(sel)
                    vmodel.selectedIndex().value = ndx
                    val spec = vmodel.specialties().value?.get(ndx) ?: CFSpecialty()
                    vmodel.selectedSpecialty().value = spec
                    dismiss()
                }
            }
            specsList.adapter = adapter
            specsList.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            // Observing with viewLifecycleOwner stops updates once the dialog's view is destroyed.
            vmodel.specialties().observe(viewLifecycleOwner) { items: List<CFSpecialty> ->
                adapter.updateItems(items)
                progressBar?.visibility = View.GONE
            }
            val button = v.findViewById<TextView>(ResIds.cancelButton)
            button.setOnClickListener {
                // Cancel resets the selection to index 0 and an empty CFSpecialty rather than
                // leaving the previous choice.
                vmodel.selectedIndex().value = 0
                vmodel.selectedSpecialty().value = CFSpecialty()
                dismiss()
            }
        }

        return v
    }

    /**
     * Assigned in onCreateView only when a host is attached; reading it before then throws.
     */
    lateinit var adapter: SpecialtyAdapter

    companion object {
        private const val TAG = "SpecialtyDialog"
    }
}
