/*
 * Dialog that shows up to seven share options as TextViews. Each option runs its action when
 * tapped. withActions copies the share methods into elements, and it must be called before the
 * view is created. onCreateView uses getResourceIdForPosition to map each list position to a view
 * id. A click maps the id back to an index through getElement, runs the element's action and
 * dismisses the dialog.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ViewIds
import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.data.action.ACShareApplicationAction

class ShareActionsDialog : ACBaseDialog() {
    private var rootView: View? = null
    /**
     * List order matches the view ids shareAction1 through shareAction7.
     */
    private var elements: MutableList<ACActionElement> = ArrayList()

    /**
     * Inverse of getResourceIdForPosition. Unknown ids return null, and an index past the end of
     * elements throws inside the try, which is caught and returns null.
     */
    fun getElement(resId: Int): ACActionElement? {
        try {
            val index = when (resId) {
                ViewIds.shareAction1 -> 0
                ViewIds.shareAction2 -> 1
                ViewIds.shareAction3 -> 2
                ViewIds.shareAction4 -> 3
                ViewIds.shareAction5 -> 4
                ViewIds.shareAction6 -> 5
                ViewIds.shareAction7 -> 6
                else -> return null
            }
            return elements[index]
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Positions 1 to 6 map to shareAction2 to shareAction7; any other value, including 0, gives
     * shareAction1.
     */
    fun getResourceIdForPosition(pos: Int): Int {
        return when (pos) {
            1 -> ViewIds.shareAction2
            2 -> ViewIds.shareAction3
            3 -> ViewIds.shareAction4
            4 -> ViewIds.shareAction5
            5 -> ViewIds.shareAction6
            6 -> ViewIds.shareAction7
            else -> ViewIds.shareAction1
        }
    }

    fun withActions(action: ACShareApplicationAction) : ShareActionsDialog {
        // Null methods become an empty list, so no option views are filled.
        elements = (action.methods ?: ArrayList()).toMutableList()
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.shareActionsDialog, container, false)
        rootView = view

        for (pos in 0 until elements.size) {
            val element = elements[pos]
            val textView = view.findViewById<TextView>(getResourceIdForPosition(pos))
            textView.text = element.layout?.title
            // Only positions that have an element are made visible.
            textView.visibility = View.VISIBLE
            textView.setOnClickListener { v ->
                // get the element associated with the id
                getElement(v.id)?.let { ae ->
                    getAcHost()?.let {
                        val action = ae.action?.getSubclassAction()
                        action?.execute()
                    }
                }
                dismiss()
            }
        }

        view.findViewById<View>(ViewIds.closeButton)?.setOnClickListener { dismiss() }

        return view
    }
}
