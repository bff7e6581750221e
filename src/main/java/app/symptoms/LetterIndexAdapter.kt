package app.symptoms

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.host2.R

/**
 *  Notes on overall recycleView adapter design
 *
 *  RecycleViews typically work to implement their listView functionality through an adapter. The job of the adapter is to assemble
 *  the data to be presented and then to generate data-populated rows
 */


class LetterIndexAdapter internal constructor(private val inflater: LayoutInflater,
                                              private val itemClickHandler: (String) -> Unit) : RecyclerView.Adapter<LetterIndexAdapter.LetterViewHolder>() {

    private val letters : Array<String> = arrayOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
            "T", "U", "V", "W", "X", "Y", "Z")
    private var spacing: Int = 2

    class LetterViewHolder(itemView: View, onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val letterView: TextView
        init {
            letterView = itemView.findViewById(R.id.title)
            itemView.setOnClickListener { view ->
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClicked(adapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): LetterViewHolder {

        val view = inflater.inflate(R.layout.list_item_letter, container, false)
        // Each row gets an equal share of the container's height, minus the spacing. For example,
        // a 546px container gives 546/26 = 21, minus 2, so each row is 19px. This relies on the
        // container having been measured already, because a height of 0 gives rows of -2px.
        var rowHeight = container.height/itemCount
        rowHeight -= spacing
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight)
        view.requestLayout()
        // The clicked position maps straight to a letter, so positions must stay 0 to 25 in the
        // same order as letters.
        return LetterViewHolder(view, { position: Int ->
            itemClickHandler(letters[position])
        })
    }

    override fun onBindViewHolder(viewHolder: LetterViewHolder, position: Int) {
        // Get item for position
        val letterView = viewHolder.letterView
        if(letterView != null)
            letterView.text = letters[position]
    }

    override fun getItemCount(): Int {
        return letters.size
    }

    override fun getItemId(position: Int): Long {
        // The position is used as a stable id because the letter list is fixed.
        return position.toLong()
    }
}

/**
 *  Notes on overall recycleView adapter design
 *
 *  RecycleViews typically work to implement their listView functionality through an adapter. The job of the adapter is to assemble
 *  the data to be presented and then to generate data-populated rows
 */
