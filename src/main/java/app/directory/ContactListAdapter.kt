package app.directory

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelrolin.myach.R.color as AppColors
import app.host2.CCHostActivity
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import com.velvetro.cfframework.model.CFContactBase

/**
 * Shared base for lists with an optional status header at position 0, tracking search state,
 * counts, zip and the distance flag.
 */
abstract class ContactListAdapter (
	val ccHost: CCHostActivity,
	private val useHeader: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	/**
	 * The total number of items to be shown after all searching has completed
	 */
	private var totalCount = 0
	/**
	 * The number of items which will be displayed.
	 */
	private var shownCount = 0
	/**
	 * True if app is currently searching for results; false otherwise.
	 */
	private var searching = true
	
	private var showDistance = false

	/**
	 * The user's zip code, from the search.
	 */
	private var zip : String = ""

	fun hasHeader() = useHeader

	override fun getItemViewType(position: Int): Int {
		// Position 0 is the header only when useHeader is set; otherwise every row is type 1.
		return if (useHeader && position == 0) 0 else 1
	}

	protected fun getStatusText(): String {
		return if (searching) {
			ccHost.getString(StringIds.searching)
		} else {
			// With nothing found the header shows the no-results text, otherwise for example "20
			// of 57".
			if (totalCount != 0) "$shownCount of $totalCount" else ccHost.getString(StringIds.noResults)
		}
	}

	fun updateCounts(shownCount : Int, totalCount : Int, searching: Boolean) {
		this.totalCount = totalCount
		// Shown is capped at total, so 60 shown of 57 total reads "57 of 57".
		this.shownCount = if (shownCount > totalCount) totalCount else shownCount
		this.searching = searching
		notifyDataSetChanged()
	}

	/**
	 * This determines whether the subtitle line is shown for each contact.
	 */
	fun isShowDistance() : Boolean {
		return showDistance
	}

	fun setShowDistance(showDistance : Boolean) {
		// No refresh happens here, so the new value shows only after the next bind.
		this.showDistance = showDistance
	}

	/**
	 * This shows or hides search progress in the header.
	 */
	fun setSearching(searching : Boolean) {
		this.searching = searching
		notifyDataSetChanged()
	}

	/**
	 * This sets the user's zip code for search and refreshes zip-code display.
	 */
	fun setZip(zip : String) {
		this.zip = zip
		notifyDataSetChanged()
	}

	/**
	 * This provides the user's search zip code for display in views.
	 */
	protected fun getZip() : String {
		return zip
	}

	class HeaderViewHolder(view: View) : RecyclerView.ViewHolder (view) {
		val title: TextView = itemView.findViewById(ResIds.title)
	}

	protected fun applyArrowIcon(disclosureView : TextView?) {
		disclosureView?.let {
			// The glyph needs the icon typeface; if no typefaces are available the default one is
			// kept.
			it.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
			it.text = ccHost.getIconGlyph(2000, "fa-angle-right")
			it.setTextColor(ContextCompat.getColor(ccHost, AppColors.accent))
			it.visibility = View.VISIBLE
		}
	}

	companion object DistanceFormatter {
		/**
		 * This formats the distance from a zip code.
		 */
		fun formatDistance(c : CFContactBase, ccHost: CCHostActivity, zip: String): String {
			val sb = StringBuilder()
			sb.append(c.distance_fixed)
			sb.append(' ')
			sb.append(ccHost.getText(StringIds.distanceUnit))
			sb.append(' ')
			if (!zip.isBlank()) {
				sb.append(zip)
			} else {
				sb.append(ccHost.getString(StringIds.noZip))
			}
			return sb.toString()
		}
	}
}
