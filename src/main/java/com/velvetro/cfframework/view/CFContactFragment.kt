/*
 * Shows one contact's detail page: onCreateView inflates the layout, binds the views and sets up
 * the facility list, and onActivityCreated then observes the shared contact view model. Each time
 * a contact is selected, it fills the page and shows it in place of the progress bar. The latest
 * contact is held in cfContact, which the favorite toggle, the more-info screen and onResume read
 * later. Favorite state lives in a FavoritesStore built per use. setSelectedStyle mirrors it on
 * both the in-page button and the host's action icon. Nearly every step runs only when ccHost is
 * present.
 */
package com.velvetro.cfframework.view

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.directory.ClickItemTouchListener
import app.directory.FacilityAdapter
import com.velvetro.cfframework.util.FavoritesStore
import app.host2.DrawableIds
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import app.nav.NavAnimations
import app.nav.OnActionListener

import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.BaseFragment
import com.velvetro.cfframework.model.CFContact
import com.velvetro.cfframework.model.CFContactInfo
import com.velvetro.ccframework.fragment.BaseCcFragment

import cyvotec.ContactViewModel
import cyvotec.FacilityViewModel

import java.util.HashMap

open class CFContactFragment : BaseCcFragment() {
    companion object {
        const val TAG = "CFContactFragment"
        const val VIEW_NAME = "CFContact"
    }

    /**
     * Latest contact delivered by the view model. It stays null until the first delivery, so the
     * favorites and more-info steps act on nothing before then.
     */
    open var cfContact: CFContact? = null
    open var titleView: TextView? = null
    open var subtitle: TextView? = null
    var progressBar: ProgressBar? = null
    var parentView: LinearLayout? = null
    open var locationsContainer: RelativeLayout? = null
    private var listLocations: RecyclerView? = null
    open var locationAdapter: FacilityAdapter? = null
    open var imgMain: ImageView? = null
    open var btnFavorite: LinearLayout? = null
    private var iconBtnFavorite: TextView? = null
    private var txtBtnFavorite: TextView? = null
    open var btnMainMenu: LinearLayout? = null

    open var btnMoreInfo: LinearLayout? = null


    /**
     * Toggles the current contact's favorite status. It logs a deselect or select analytics event
     * carrying the title (empty when no contact is loaded) and changes the store. It then reads
     * the store again and styles the button from that fresh answer rather than assuming the toggle
     * took effect.
     */
    fun favoritesPressed() {
        var title = cfContact?.title ?: ""
        ccHost?.let { host ->
            var favoritesStore = FavoritesStore(host)
            var bundle = Bundle().apply {
                putString(host.resources.getString(StringIds.analyticsParamTitle), title)
            }
            var contactId = cfContact?.id
            var favorited = favoritesStore.isFavorite(contactId)
            if (favorited) {
                host.logAnalyticsEvent(host.resources.getString(StringIds.analyticsEventDeselectFav), bundle)
                favoritesStore.removeFavorite(contactId)
            } else {
                host.logAnalyticsEvent(host.resources.getString(StringIds.analyticsEventSelectFav), bundle)
                // With no contact loaded nothing is added, so the re-read below still reports not
                // favorited.
                cfContact?.let { favoritesStore.addFavorite(it) }
            }
            favorited = favoritesStore.isFavorite(contactId)
            setSelectedStyle(favorited)
        }
    }

    /**
     * Keeps the in-page favorite button (glyph, icon font, label) and the host's action icon in
     * the same filled or outline heart state; does nothing without a host.
     */
    protected fun setSelectedStyle(selected: Boolean) {
        ccHost?.let { host ->
            if (selected) {
                iconBtnFavorite?.setText(host.getIconGlyph(2000, "fa-heart"))
                iconBtnFavorite?.setTypeface(host.iconTypefaces?.getTypeface("fontawesome"))
                txtBtnFavorite?.setText(host.resources.getString(StringIds.favoriteOnLabel))
                host.setActionIcon(2000, "fa-heart")
            } else {
                iconBtnFavorite?.setText(host.getIconGlyph(2000, "fa-heart-o"))
                iconBtnFavorite?.setTypeface(host.iconTypefaces?.getTypeface("fontawesome"))
                txtBtnFavorite?.setText(host.resources.getString(StringIds.favoriteOffLabel))
                host.setActionIcon(2000, "fa-heart-o")
            }
        }
    }

    /**
     * Hides the page behind the progress bar until the first contact arrives, then subscribes to
     * contact and image updates and wires the favorite, main-menu and right-navigation actions.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        title = ""
        progressBar?.visibility = View.VISIBLE
        parentView?.visibility = View.INVISIBLE
        ccHost?.let { host ->
            val vm = ViewModelProvider(host).get(ContactViewModel::class.java)
            // Observation is bound to the view lifecycle, so the page is refilled on each
            // selection while the view exists and stops with it.
            vm.selected.observe(getViewLifecycleOwner(), { value ->
                cfContact = value
                titleView?.text = value.title
                subtitle?.text = value.subtitle

                // Each new contact first resets the main image to the placeholder, which a bitmap
                // from the image observer below replaces.
                imgMain?.setImageDrawable(ContextCompat.getDrawable(getLayoutInflater().getContext(), DrawableIds.placeholder))

                title = value.title ?: ""
                host.setToolbarTitle(title)
                // The locations list is filled and shown only when office_defs is non-null;
                // otherwise the container keeps the visibility set by the layout.
                value.office_defs?.let {
                    locationAdapter?.setFacilities(it)
                    locationsContainer?.visibility = View.VISIBLE
                }
                
                // The safe call makes this true only for a non-null, non-empty list: a null list
                // yields null, which is not equal to false.
                if (value.info?.isNullOrEmpty() == false) {
                    btnMoreInfo?.visibility = View.VISIBLE
                    // The handler reads cfContact when clicked, not when it is set, so it always
                    // uses the most recently delivered contact.
                    btnMoreInfo?.setOnClickListener({
                        host.setCurrentScreen(host.getString(StringIds.screenNameMoreInfo))
                        val bundle = Bundle().apply {
                            putString(host.resources.getString(StringIds.analyticsParamTitle), cfContact?.title)
                        }
                        host.logAnalyticsEvent(host.resources.getString(StringIds.analyticsEventSelectProvMoreinfo), bundle)
                        var mustacheFragment = CFMustacheFragment()

                        // More-info sections are shown in a fixed order by type
                        val ciObj = HashMap<String, List<CFContactInfo>>().apply {
                            // Kotlin's sort is stable, so entries with equal rank keep their list
                            // order; both board-certified types share rank 20 and unknown types go
                            // last. Example: types Residency, Affiliations, Other get ranks 50,
                            // 10, 80 and come out as Affiliations, Residency, Other. Internship
                            // (40) lands before Residency even though it is listed after it.
                            put("more_info", (cfContact?.info ?: listOf<CFContactInfo>()).sortedWith(compareBy {
                                when (it.type) {
                                    "Affiliations" -> 10
                                    "Board Certified" -> 20
                                    "Medical School" -> 30
                                    "Residency" -> 50
                                    "Insurances Accepted" -> 70
                                    "Internship" -> 40
                                    "Fellowship" -> 60
                                    "Board Certified Specialties" -> 20
                                    else -> 80
                                }
                            }))
                        }

                        cfContact?.info?.let {
                            for (row in it) {
                                Log.e("CFContactFragment", row.toString())
                            }
                        }

                        mustacheFragment.setCIObj(host, ciObj)
                        // Template fields for the header; a missing contact or field becomes an
                        // empty string.
                        val obj = HashMap<String, String>().apply {
                            put("title", cfContact?.title ?: "")
                            put("subtitle", cfContact?.subtitle ?: "")
                            put("image_url", cfContact?.image_url ?: "")
                        }
                        mustacheFragment.setObj(host, obj)

                        val action = ACShowViewAction(host).apply {
                            title = "More Info"
                            template = "more-info"
                        }
                        mustacheFragment.showViewAction = action
                        action.mode = "push"
                        
                        host.navigateTo(mustacheFragment, NavAnimations(BaseFragment.NavMode.PUSH))
                    })
                }


                // Favorite state is read again for every delivered contact, so switching contacts
                // also updates the heart.
                var favoritesStore = FavoritesStore(host)

                var favorited = favoritesStore.isFavorite(cfContact?.id)

                setSelectedStyle(favorited)

                // Only here, after a delivery, does the content replace the progress bar.
                progressBar?.visibility = View.GONE
                parentView?.visibility = View.VISIBLE
            })

            vm.image.observe(getViewLifecycleOwner(), Observer { bmp ->
                try {
                    imgMain?.setImageBitmap(bmp)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(TAG, "could not parse image URI " + e.message)
                }
            })

            btnMainMenu?.setOnClickListener {
                host.reorderBackStack()
            }

            // The page button and the host's right navigation action both run the same toggle.
            btnFavorite?.setOnClickListener {
                favoritesPressed()
            }
            host.setRightNavAction(object: OnActionListener {
                override fun onAction() {
                    favoritesPressed()
                }
            })
        }
    }

    /**
     * Inflates the contact layout and binds every view field. Without a host the view is returned
     * unbound and the fields stay null, which the null-safe calls elsewhere tolerate.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val v2 = inflater.inflate(LayoutIds.contactLayout,container, false)

        ccHost?.let { host ->
            var linearLayoutManager = LinearLayoutManager(ccHost)

            progressBar = v2.findViewById<ProgressBar>(ResIds.progressBar)
            parentView = v2.findViewById<LinearLayout>(ResIds.parentView)
            locationsContainer = v2.findViewById<RelativeLayout>(ResIds.locationsContainer)
            titleView = v2.findViewById<TextView>(ResIds.txtTitle)
            subtitle = v2.findViewById<TextView>(ResIds.txtSubtitle)
            imgMain = v2.findViewById<ImageView>(ResIds.imgMain)
            imgMain?.setImageResource(DrawableIds.placeholderLoading)
            listLocations = v2.findViewById<RecyclerView>(ResIds.listLocations)
            // The adapter starts empty; facility rows are supplied later, when a contact with
            // office_defs arrives.
            locationAdapter = FacilityAdapter(host, false)
            listLocations?.isFocusable = false
            listLocations?.setAdapter(locationAdapter)
            listLocations?.setLayoutManager(linearLayoutManager)
            listLocations?.setItemAnimator(DefaultItemAnimator())
            val itemClickListener = object :
                ClickItemTouchListener.OnItemClickListener {
                // A tapped facility row pushes the facility view, then asks the facility view
                // model for that row's facility id, using 0 when the adapter or row gives no id.
                override fun onItemClick(view: View, position: Int) {
                    var action = ACShowViewAction(host).apply {
                        this.view = "CFFacility"
                        mode = "push"
                    }
                    action.execute()
                    var facility_id = locationAdapter?.getFacility(position)?.id
                    ViewModelProvider(host).get(FacilityViewModel::class.java).getIndividual(facility_id ?: 0L)
                }

            }
            val itemTouchListener = object :
                ClickItemTouchListener(host, itemClickListener) {
            }
            listLocations?.addOnItemTouchListener(itemTouchListener)

            btnFavorite = v2.findViewById<LinearLayout>(ResIds.btnFavorite)
            iconBtnFavorite = v2.findViewById<TextView>(ResIds.iconBtnFavorite)
            txtBtnFavorite = v2.findViewById<TextView>(ResIds.txtBtnFavorite)

            btnMoreInfo = v2.findViewById<LinearLayout>(ResIds.btnMoreInfo)
            val iconBtnMoreInfo = v2.findViewById<TextView>(ResIds.iconBtnMoreInfo)
            iconBtnMoreInfo.setText(host.getIconGlyph(2000, "fa-chevron-circle-right"))
            iconBtnMoreInfo.setTypeface(host.iconTypefaces?.getTypeface("fontawesome"))

            btnMainMenu = v2.findViewById<LinearLayout>(ResIds.btnMainMenu)
            val iconBtnMainMenu = v2.findViewById<TextView>(ResIds.iconBtnMainMenu)
            iconBtnMainMenu.setTypeface(host.iconTypefaces?.getTypeface("fontawesome"))
            iconBtnMainMenu.setText(host.getIconGlyph(2000, "fa-th"))
        }
        return v2
    }

    /**
     * Removes the heart from the host's action icon while this page is paused.
     */
    override fun onPause() {
        super.onPause()
        ccHost?.let {
            it.clearActionIcon()
        }
    }

    override fun onResume() {
        super.onResume()
        // Puts back the heart icon that was cleared on pause, once a contact has been delivered.
        ccHost?.let { host ->
            cfContact?.let { contact ->
                setSelectedStyle(FavoritesStore(host).isFavorite(contact.id))
            }
        }
    }

    /**
     * Reports this page's screen name each time the fragment starts.
     */
    override fun onStart() {
        super.onStart()
        ccHost?.let { host ->
            host.setCurrentScreen(ccHost?.getString(StringIds.screenNameContact))
        }
    }


}
