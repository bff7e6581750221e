/*
 * Shows a searchable list of first aid topics and opens a special topic page for the one tapped.
 * onCreateView wires the views and an ItemListAdapter, then observes the locale helper's first aid
 * table; each emission goes through onFirstAidLoaded, which fills the adapter from buildItems.
 * Typing filters the adapter and sets searchActive, focus and cancel switch between browse and
 * search modes, and each step logs analytics events. idReplacements is shared by buildItems and
 * the click callback, so a title whose id is not numeric is still looked up by its original
 * string.
 */
package renbetor

import android.app.ProgressDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.miteren.SpecialTopicFragment
import com.pelrolin.myach.R.color as AppColors
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import app.adapter.ListItem
import app.nav.NavAnimations
import app.symptoms.ItemListAdapter
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.BaseFragment
import com.velvetro.ccframework.fragment.BaseCcFragment
import com.velvetro.ccframework.renbetor.data.content.SCFirstAid
import com.velvetro.ccframework.renbetor.scapi.response.FirstAidTableResponse
import com.velvetro.ccframework.renbetor.scapi.response.FirstAidTitle
import kotlinx.coroutines.launch

class FirstAidFragment : BaseCcFragment() {
	// widgets and info
	private var searchEditText: EditText? = null
	private var recyclerView: RecyclerView? = null
	private var noResultsView: TextView? = null
	private var cancelButton: TextView? = null
	private var adapter: ItemListAdapter? = null

	/**
	 * True while the search text is non-empty; it is set by onTextChanged and cleared by
	 * resetSearch. It only decides whether a click also logs select_from_search.
	 */
	private var searchActive: Boolean = false

	// ids that could not be parsed as numbers, keyed by the substitute number given to them
	private val idReplacements = mutableMapOf<Int, String>()

	/**
	 * All wiring happens only when ccHost is non-null; otherwise the inflated view is returned
	 * with no adapter or listeners.
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		super.onCreateView(inflater, container, savedInstanceState)

		val v = inflater.inflate(LayoutIds.fragmentFirstAid, container, false)

		// The field belongs to the fragment instance, so a recreated view would otherwise inherit
		// search mode from the previous one.
		searchActive = false

		ccHost?.let { ccHost ->
			title = ccHost.getString(StringIds.titleFirstAid)

			firebaseScreenView(ccHost.getString(StringIds.screenFirstAid))

			// set up search text
			recyclerView = v.findViewById<View>(ResIds.firstAidList) as RecyclerView
			searchEditText = v.findViewById<View>(ResIds.searchText) as EditText
			noResultsView = v.findViewById(ResIds.noResultsText)

			// On click a loading dialog is shown, and the image lookup, analytics and navigation
			// run in a coroutine tied to the view lifecycle.
			val listAdapter = ItemListAdapter(ccHost) { item ->
				val loadingDialog = context?.let { context ->
					ccHost.createLoadingDialog(context)
				}

				viewLifecycleOwner.lifecycleScope.launch {
					// A substitute id maps back to its original string, so an item given 10001
					// looks up that string, while a numeric id 42 looks up "42".
					val scImage = ccHost.getLocaleHelper()?.getImage(idReplacements[item.id] ?: item.id.toString())

					Log.d("CCFragFirstAid", "mFirstAid: id = " + scImage?.id + ", title = " + scImage?.title + ", copyright = '" + (scImage?.copyright ?: "null string") + "'")

					loadingDialog?.dismiss()

					// The position comes from the adapter's current, possibly filtered, list.
					if (searchActive) {
						firebaseEvent(
							"select_from_search",
							"from_module" to ccHost.getString(StringIds.moduleFirstAid),
							"item_title" to (scImage?.title ?: "TITLE MISSING"),
							"item_id" to (scImage?.id ?: "ID MISSING"),
							"query" to searchEditText?.text.toString(),
							"position" to adapter?.indexOfItem(item).toString()

						)
					}

					val action = ACShowViewAction(ccHost)

					action.template = "specialtopic"
					action.title = scImage?.title

					// The target page takes the image id as its page title, and the action carries
					// the template and the title shown.
					val stf = SpecialTopicFragment()
					stf.setPageTitle(scImage?.id)
					stf.setSubtitle("specialtopic-fa")
					stf.setAnalyticsScreen(ccHost.getString(StringIds.screenFirstAidTopic))

					stf.showViewAction = action

					Log.d("CCFragFirstAid", "clicked on first aid " + scImage?.title + ", id = " + scImage?.id)

					firebaseEvent(
						"view_first_aid",
						"title" to (scImage?.title ?: "TITLE MISSING"),
						"id" to (scImage?.id ?: "ID MISSING")
					)
					ccHost.navigateTo(stf, NavAnimations(BaseFragment.NavMode.PUSH))
				}
			}
			adapter = listAdapter

			// This dialog covers the table load and is dismissed in onFirstAidLoaded; with no
			// context there is none.
			val loadingDialog = context?.let { ccHost.createLoadingDialog(it) }

			// The observer is bound to viewLifecycleOwner, so it stops with the view, and every
			// emission rebuilds both lists.
			ccHost.getLocaleHelper()?.faTableAsync?.observe(viewLifecycleOwner) { firstAids ->
				onFirstAidLoaded(loadingDialog, listAdapter, firstAids)
			}

			cancelButton = v.findViewById<View>(ResIds.cancelButton) as TextView

			recyclerView = v.findViewById<View>(ResIds.firstAidList) as RecyclerView
			recyclerView?.adapter = listAdapter

			val focusListener = SearchFocusListener()

			searchEditText?.onFocusChangeListener = focusListener

			searchEditText?.setOnEditorActionListener { textView, i, keyEvent -> onEditorAction(textView, i, keyEvent) }

			cancelButton?.setOnClickListener { onCancelClicked(ccHost, it) }

			searchEditText?.addTextChangedListener(object : TextWatcher {
				override fun afterTextChanged(s: Editable) {
					// is the items are empty and s.length > 0
					if (listAdapter.itemCount == 0 && s.isNotEmpty()) {
						showNoResultsView()
					}
				}

				override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

				override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
					// An empty query restores the full list and leaves search mode, and any other
					// text filters by it. Setting the adapter again makes the list redraw from it.
					if (s != null) {
						if (s.isEmpty()) {
							searchActive = false
							listAdapter.resetFilter()
						} else {
							searchActive = true
							listAdapter.filter(s.toString())
						}

						recyclerView?.adapter = listAdapter

						hideNoResultsView()
					}
				}
			})
		}
		return v
	}

	/**
	 * resetSearch clears the text, which fires the watcher and restores the full list before the
	 * mode-change event is logged.
	 */
	private fun onCancelClicked(ccHost: CCHostActivity, v: View) {
		firebaseEvent(
			"cancel_search",
			"from_module" to ccHost.getString(StringIds.moduleFirstAid),
			"query" to searchEditText?.text.toString()
			)

		acHost?.let { it.hideKeyboard(it, v) }
		resetSearch()
		firebaseEvent(
			"change_browser_mode",
			"from_module" to ccHost.getString(StringIds.moduleFirstAid),
			"from_mode" to ccHost.getString(StringIds.modeSearch),
			"to_mode" to ccHost.getString(StringIds.modeBrowse))
		firebaseScreenView(ccHost.getString(StringIds.screenFirstAid))
	}

	/**
	 * Returning false leaves the key event to the default handling. Clearing focus also fires
	 * SearchFocusListener, which hides the cancel button.
	 */
	private fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
		searchEditText?.isCursorVisible = false

		updateFocusStyle(false)

		acHost?.let { it.hideKeyboard(it, v) }
		searchEditText?.clearFocus()
		return false
	}

	private fun onFirstAidLoaded(loadingDialog: ProgressDialog?, listAdapter: ItemListAdapter, firstAids: FirstAidTableResponse) {
		loadingDialog?.dismiss()
		// Each call to buildItems reparses the same titles, and a title whose id does not parse
		// keeps the substitute it was first given, so the error list and the main list hold
		// the same number for the same title.
		listAdapter.setErrorItems(buildItems(firstAids, true))
		listAdapter.setItems(buildItems(firstAids, false))
		// After each load the list starts unfiltered.
		listAdapter.resetFilter()
	}

	/**
	 * Nothing changes when ccHost is null.
	 */
	private fun updateFocusStyle(focused: Boolean) {
		ccHost?.let {
			if (focused) {
				searchEditText?.setTextColor(ContextCompat.getColor(it, AppColors.textSelected))
			} else {
				searchEditText?.setTextColor(ContextCompat.getColor(it, AppColors.textDefault))
			}
			searchEditText?.isSelected = focused
		}
	}

	/**
	 * Turns table titles into list items, keeping only life-threatening ones when lifeThreat is
	 * true. An id that does not parse as an Int gets a substitute number above 10000, which is
	 * recorded in idReplacements.
	 */
	fun buildItems(firstAids: FirstAidTableResponse, lifeThreat: Boolean): List<ListItem> {
		val result = mutableListOf<ListItem>()

		// Numbering continues after the highest substitute so far, so with keys 10001 and 10002
		// the next new substitute is 10003.
		var tempInt = maxOf(10000, idReplacements.keys.maxOrNull() ?: 10000)

		firstAids.titles.forEach {
			// without the life-threatening filter every title is taken
			if (!lifeThreat || it.lifethreatening) {
				var id : Int = 0
				var e: Exception? = null

				try {
					id = it.id.toInt()
				} catch (ee: Exception) {
					// A reverse lookup by the original string means a title seen before keeps its
					// number and tempInt does not advance.
					val known = idReplacements.entries.firstOrNull { r -> r.value == it.id }?.key
					if (known == null) tempInt++
					try {
						val sub = known ?: tempInt
						idReplacements[sub] = it.id

						Log.d("CCFragFirstAid", "bad first aid string: " + it.id + ", replaced by " + sub)

						id = sub
					} catch (eee: Exception) {
						e = eee
					}
				}

				// A title that fails at either step is logged and left out of the result rather
				// than stopping the loop.
				if (e == null) {
					try {
						val item = ListItem(it.title ?: "", id)

						item.firstAid = toFirstAidItem(it)

						it.keywords.forEach { keyword ->
							item.addKeyword(keyword)
						}

						result.add(item)
					} catch (ee: Exception) {
						e = ee
					}
				}

				if (e != null) {
					Log.e("CCFragFirstAid", "could not parse first aid " + it.id + ", " + e.message)
				}
			}
		}

		return result
	}

	/**
	 * Copies the title fields into the content object that the list item carries.
	 */
	private fun toFirstAidItem(ao: FirstAidTitle): SCFirstAid {
		return SCFirstAid(ao.id, ao.title, ao.thumbref, ao.lifethreatening, ao.keywords)
	}

	private fun showNoResultsView() {
		noResultsView?.visibility = View.VISIBLE
		noResultsView?.text = ccHost?.getString(StringIds.noResults)
	}

	private fun hideNoResultsView() {
		noResultsView?.visibility = View.GONE
	}

	/**
	 * setText("") fires the text watcher, which resets the adapter filter and hides the no-results
	 * view.
	 */
	private fun resetSearch() {
		searchActive = false

		searchEditText?.hint = ccHost?.getString(StringIds.searchHint)
		searchEditText?.setText("")

		updateFocusStyle(false)

		searchEditText?.clearFocus()
	}

	/**
	 * Gaining focus enters search mode, logging the mode change and the search screen and showing
	 * the cursor and cancel button. Losing focus only hides the cancel button.
	 */
	private inner class SearchFocusListener : View.OnFocusChangeListener {
		override fun onFocusChange(v: View, hasFocus: Boolean) {
			if (v.id == ResIds.searchText && hasFocus) {
				ccHost?.let { ccHost ->
					firebaseEvent(
						"change_browser_mode",
						"from_module" to ccHost.getString(StringIds.moduleFirstAid),
						"from_mode" to ccHost.getString(StringIds.modeBrowse),
						"to_mode" to ccHost.getString(StringIds.modeSearch)
						)
					firebaseScreenView(ccHost.getString(StringIds.screenFirstAidSearch))
				}

				searchEditText?.isCursorVisible = true
				searchEditText?.hint = ""

				updateFocusStyle(true)

				cancelButton?.visibility = View.VISIBLE
			}
			if (v.id == ResIds.searchText && !hasFocus) {
				cancelButton?.visibility = View.GONE
			}
		}
	}

	companion object
}
