/*
 * Feeds a list view from a fixed list of HTML strings, rendering each one as styled text in a
 * detail row, with each row's position used as its item id.
 */
package app.symptoms

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds

/**
 * Adapter for HTML-formatted strings displayed in a list view.
 */
class DetailsAdapter(
  private var inflater: LayoutInflater,
  private val details: List<String>
) : BaseAdapter() {
  override fun getCount(): Int {
    return details.size
  }

  override fun getItem(position: Int): Any? {
    return details[position]
  }

  override fun getItemId(position: Int): Long {
    return position.toLong()
  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    // Inflate the template view
    val sView = convertView ?: inflater.inflate(LayoutIds.detailRow, null)
    val textView = sView.findViewById<TextView>(ResIds.title)
    // Flag 0 is the legacy HTML mode.
    textView.text = Html.fromHtml(details[position], 0)
    return sView
  }
}
