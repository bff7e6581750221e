/*
 * Lets the user pick a city from a list dialog and writes the choice into the activity-scoped
 * CFCityViewModel. onAttach keeps the context only when it is a CCHostActivity. onCreateView then
 * sets the title, wires a CityAdapter whose click handler stores the index and the matching city,
 * and observes the city list to fill the adapter. The clear button resets the selection, and both
 * paths dismiss the dialog.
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

import app.directory.CityAdapter
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import cyvotec.CFCityViewModel
import com.velvetro.cfframework.model.CFCity

class CityDialog : DialogFragment() {

    companion object {
        private const val TAG = "SpecialtyDialog"
    }

    var progressBar: ProgressBar? = null
    lateinit var adapter: CityAdapter
    var ccHost: CCHostActivity? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CCHostActivity) {
            ccHost = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(LayoutIds.listDialog, container, false)
        // Without a CCHostActivity host, the layout is returned with no title, list or buttons
        // hooked up.
        ccHost?.let {
            v.findViewById<TextView>(ResIds.dialogTitle).text = it.getString(StringIds.cityDialogTitle)
            progressBar = v.findViewById(ResIds.progressBar)
            val recyclerView = v.findViewById<RecyclerView>(ResIds.dialogList)
            val model = ViewModelProvider(it).get(CFCityViewModel::class.java)

            // Inside this lambda, it is the tapped city, not the host; adapter is read only on a
            // click, after this assignment has finished.
            adapter = CityAdapter(inflater) {
                val index = adapter.indexOfCity(it)
                model.selectedIndexLiveData.value = index
                // If the list has not loaded, an empty CFCity is stored instead.
                val city = model.cityList.value?.get(index)?:CFCity()
                model.cityLiveData.value = city
                dismiss()
            }
            recyclerView.adapter = adapter
            recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

            // The progress bar stays visible until the first list arrives.
            model.cityList.observe(viewLifecycleOwner) {
                adapter.setItems(it)
                progressBar?.visibility = View.GONE
            }
            // Clears the selection
            v.findViewById<TextView>(ResIds.clearButton).setOnClickListener {
                model.selectedIndexLiveData.value = 0
                model.cityLiveData.value = CFCity()
                dismiss()
            }
        }
        return v
    }
}
