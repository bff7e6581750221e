/*
 * Looks up the name, subtitle, distance and disclosure views once, when the holder is built, so
 * the contact and facility adapters can bind rows without repeating the lookups.
 */
package app.directory

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelrolin.myach.R.id as ResIds

open class ContactViewHolderBase(view: View) : RecyclerView.ViewHolder (view) {
	val title: TextView = itemView.findViewById(ResIds.txtName)
	val subtitleView: TextView = itemView.findViewById(ResIds.txtSubtitle)
	val distanceView: TextView = itemView.findViewById(ResIds.txtDistance)
	val disclosureView: TextView = itemView.findViewById(ResIds.disclosure)
}
