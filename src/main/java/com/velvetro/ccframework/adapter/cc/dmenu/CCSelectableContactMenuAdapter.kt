/*
 * Binds menu rows for picking contacts. Headers and footers show their title. Element rows whose
 * action is a view action for "CCSelectableContact" show a selected or not-selected icon, the
 * title and an optional subtitle. Selection state is read from the host's contact helper on each
 * bind, keyed by the action's resource and template. Element rows with any other action keep
 * whatever the reused holder last showed.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import app.util2.ContactSelector
import app.util2.SelectedContact

import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOElement
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOMenu

import com.pelrolin.myach.R.color as AppColors
import app.host2.CCHostActivity
import com.pelrolin.myach.R.string as StringIds

class CCSelectableContactMenuAdapter(
    menu: DALVEZOMenu,
    ccHost: CCHostActivity,
    override val onItemClicked: (DynamicMenuRow) -> Unit
) : CCListMenuAdapter(menu, ccHost, onItemClicked) {
    /**
     * Fetched once at construction; when it is null, every contact shows as not selected.
     */
    private val prefsHelper: ContactSelector? = ccHost.getContactHelper()

    override fun getItemPosition(item: DynamicMenuRow): Int {
        // Matches by equals and returns the first match, or -1 when the row is absent.
        return objects.indexOf(item)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item: Any = getItem(position)
        // Rows that are neither a header, a footer nor a DALVEZOElement are left unbound.
        when (item) {
            is SectionHeader -> (holder as HeaderViewHolder).title.text = item.hdr_title
            is SectionFooter -> (holder as HeaderViewHolder).title.text = item.ftr_title
            is DALVEZOElement -> with(holder as ElementViewHolder) {
                // A fresh action is made from the element on every bind.
                val action = item.makeCCAction(ccHost).getSubclassAction()
                if (action is ACShowViewAction) {
                    when (action.view) {
                        "CCSelectableContact" -> {
                            val resId = action.resource
                            val firm = action.template
                            // The SelectedContact is built from resource and template with null as
                            // its third value, and a missing helper yields false.
                            var selected = prefsHelper?.isSelected(SelectedContact(resId, firm, null))?:false
                            // 2001 selects the ionicons icon set
                            iconView.text = ccHost.getIconGlyph(
                                2001,
                                if (selected) {
                                    // The chosen string's text is passed to getIconGlyph as the
                                    // icon name.
                                    StringIds.contactSelected
                                } else {
                                    StringIds.contactNotSelected
                                }.let(ccHost::getString)
                            )
                            // Becomes a null typeface when the host has no icon typefaces.
                            iconView.typeface =
                                ccHost.iconTypefaces?.getTypeface("ionicons")
                            iconView.setTextColor(
                                ContextCompat.getColor(
                                    ccHost,
                                    AppColors.accent
                                )
                            )
                            // Set on every bind, so a reused holder shows the icon whatever its
                            // earlier state.
                            iconView.visibility = View.VISIBLE
                            title.text = item.title
                            // The subtitle is hidden when this row has none, so a reused holder
                            // does not keep a previous row's subtitle.
                            if (item.subtitle != null) {
                                subtitleView.visibility = View.VISIBLE
                                subtitleView.text = item.subtitle
                            } else {
                                subtitleView.visibility = View.GONE
                            }
                        }
                    }
                }
            }
        }
    }
}
