/*
 * Shows a flat list of contact stubs, with no header row, and fills the list from FavoritesStore
 * as soon as the adapter is attached to a RecyclerView. Rows reuse the contact layout: each row
 * shows the stub's title, its subtitle in the specialty line when the subtitle is non-empty, and a
 * styled disclosure icon. The distance line is always hidden. setStubs can replace the list later,
 * and each call rebinds every row.
 */
package app.directory

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelrolin.myach.R.color as AppColors
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.velvetro.cfframework.util.FavoritesStore
import com.velvetro.cfframework.util.CFContactStub

class StubAdapter (

	private val ccHost: CCHostActivity

) : RecyclerView.Adapter<StubAdapter.StubViewHolder>() {

	class StubViewHolder(view: View) : RecyclerView.ViewHolder (view) {
		val title : TextView = itemView.findViewById(ResIds.txtName)
		val specialtyView : TextView = itemView.findViewById(ResIds.txtSpecialty)
		val disclosureView: TextView = itemView.findViewById(ResIds.disclosure)
		val distanceView: TextView = itemView.findViewById(ResIds.txtDistance)
	}

	/**
	 * Contact stubs
	 */
	private val stubs: MutableList<CFContactStub> = mutableListOf()

	/**
	 * Get stub for give position.
	 *
	 * @param position item position
	 * @return stub
	 */
	fun getStub(position : Int) : CFContactStub {
		return stubs[position]
	}

	/**
	 * Add or clear items in the internal stub data set and notify any registered observers that the data set has changed.
	 * @param newList new stub list
	 */
	fun setStubs(newList: List<CFContactStub>) {
		this.stubs.clear()
		this.stubs.addAll(newList)
		notifyDataSetChanged()
	}

	override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
		super.onAttachedToRecyclerView(recyclerView)
		// Each attach reloads the stubs, replacing any list set before.
		setStubs(FavoritesStore(ccHost).getStubs())
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StubViewHolder {
		// Uses the contact layout, so the ids that StubViewHolder looks up must exist in that
		// layout.
		val view = LayoutInflater.from(parent.context).inflate(LayoutIds.contact, parent, false)
		return StubViewHolder(view)
	}

	override fun onBindViewHolder(holder: StubViewHolder, position: Int) {
		val stub = stubs.get(position)
		holder.title.text = stub.title
		val disclosureView = holder.disclosureView
		// The disclosure icon is styled on every bind instead of once when the holder is created.
		disclosureView.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
		disclosureView.text = ccHost.getIconGlyph(2000, "fa-angle-right")
		disclosureView.setTextColor(ContextCompat.getColor(ccHost, AppColors.accent))
		disclosureView.visibility = View.VISIBLE
		val cSub = stub.subtitle
		if (!cSub.isNullOrEmpty()) {
			holder.specialtyView.text = cSub
			holder.specialtyView.visibility = View.VISIBLE
		} else {
			holder.specialtyView.visibility = View.GONE
		}
		// Hidden unconditionally, so a recycled view never shows a distance in this list.
		holder.distanceView.visibility = View.GONE
	}

	override fun getItemCount(): Int {
		return stubs.size
	}

	override fun getItemId(position: Int): Long {
		// Ids are title hash codes, so stubs with equal titles share an id.
		return stubs[position].title.hashCode().toLong()
	}

	companion object StubCompanion{
	}
}
