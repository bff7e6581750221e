/*
 * Shows one contact's detail screen: header texts, a hero or thumbnail image, a grid of action
 * buttons and up to twenty field rows that each run an action when tapped. setViewModel must be
 * called before onCreateView, which reads the model once to fill the layout and builds one
 * ElementHolder per field. When the model is a DALVEZOSelectableContactViewModel, a nav bar lets
 * the user mark the contact as selected through the host's ContactSelector. selectDialog and
 * deselectDialog change that stored choice, and updateSelectionView then redraws the bar and the
 * host's selection button. saveToContacts writes the contact's phones, email, address and name to
 * the device contacts in one batch.
 */
package com.velvetro.ccframework.fragment

import app.onboarding.ButtonListAdapter
import android.app.AlertDialog
import android.content.ContentProviderOperation
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.velvetro.acframework.data.action.ACShowMapAction
import com.velvetro.ccframework.action.CCAction
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOContactViewModel
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOElement
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOSelectableContactViewModel
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightGridView
import de.hdodenhof.circleimageview.CircleImageView
import com.afollestad.materialdialogs.MaterialDialog
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import permissions.dispatcher.PermissionRequest
import app.util2.ContactSelector
import app.util2.SelectedContact

class ContactFragment : BaseCcFragment() {

    /**
     * Set only through setViewModel and read by onCreateView, onResume and the selection and save
     * methods; if it is still null when the view is built, the layout is returned unfilled.
     */
    private var viewModel: DALVEZOContactViewModel? = null
    /**
     * Selection nav bar, made visible and clickable only for selectable models; the field keeps
     * the view so updateSelectionView can redraw it later.
     */
    private var navContainer: LinearLayout? = null
    /**
     * Icon and label of the selection nav bar, not of a field row; ElementHolder has its own
     * iconView that shadows this one inside the holder.
     */
    private var iconView: TextView? = null
    private var labelView: TextView? = null
    /**
     * Kept after onCreateView so the holders, and with them the click listeners they set on their
     * rows, stay referenced by the fragment.
     */
    private var elementHolders: MutableList<ElementHolder>? = null
    /**
     * The grid's item click listener reads this field to map a tapped position back to its
     * element, so it must be assigned before the listener can fire.
     */
    private var buttonAdapter: ButtonListAdapter? = null
    /**
     * Taken from the host only when the model is selectable; while it is null, updateSelectionNav
     * always shows the unselected state and the dialogs store nothing.
     */
    private var contactSelector: ContactSelector? = null

    // View ids of the field rows in the layout, indexed by field position
    private val containerId1 = ResIds.field_container_1
    private val containerId2 = ResIds.field_container_2
    private val containerId3 = ResIds.field_container_3
    private val containerId4 = ResIds.field_container_4
    private val containerId5 = ResIds.field_container_5
    private val containerId6 = ResIds.field_container_6
    private val containerId7 = ResIds.field_container_7
    private val containerId8 = ResIds.field_container_8
    private val containerId9 = ResIds.field_container_9
    private val containerId10 = ResIds.field_container_10
    private val containerId11 = ResIds.field_container_11
    private val containerId12 = ResIds.field_container_12
    private val containerId13 = ResIds.field_container_13
    private val containerId14 = ResIds.field_container_14
    private val containerId15 = ResIds.field_container_15
    private val containerId16 = ResIds.field_container_16
    private val containerId17 = ResIds.field_container_17
    private val containerId18 = ResIds.field_container_18
    private val containerId19 = ResIds.field_container_19
    private val containerId20 = ResIds.field_container_20
    /**
     * Each of the seven id arrays holds twenty entries, and buildElementHolders uses the same
     * index into all of them, so a model can fill at most twenty field rows.
     */
    private val containerIds = intArrayOf(
            containerId1, containerId2, containerId3, containerId4, containerId5, containerId6, containerId7, containerId8, containerId9, containerId10,
            containerId11, containerId12, containerId13, containerId14, containerId15, containerId16, containerId17, containerId18, containerId19, containerId20
    )

    /**
     * Icon text views of the field rows, in the same order as containerIds.
     */
    private val iconId1 = ResIds.field_icon_1
    private val iconId2 = ResIds.field_icon_2
    private val iconId3 = ResIds.field_icon_3
    private val iconId4 = ResIds.field_icon_4
    private val iconId5 = ResIds.field_icon_5
    private val iconId6 = ResIds.field_icon_6
    private val iconId7 = ResIds.field_icon_7
    private val iconId8 = ResIds.field_icon_8
    private val iconId9 = ResIds.field_icon_9
    private val iconId10 = ResIds.field_icon_10
    private val iconId11 = ResIds.field_icon_11
    private val iconId12 = ResIds.field_icon_12
    private val iconId13 = ResIds.field_icon_13
    private val iconId14 = ResIds.field_icon_14
    private val iconId15 = ResIds.field_icon_15
    private val iconId16 = ResIds.field_icon_16
    private val iconId17 = ResIds.field_icon_17
    private val iconId18 = ResIds.field_icon_18
    private val iconId19 = ResIds.field_icon_19
    private val iconId20 = ResIds.field_icon_20
    private val iconIds = intArrayOf(
            iconId1, iconId2, iconId3, iconId4, iconId5, iconId6, iconId7, iconId8, iconId9, iconId10,
            iconId11, iconId12, iconId13, iconId14, iconId15, iconId16, iconId17, iconId18, iconId19, iconId20
    )

    /**
     * Title text views of the field rows, in the same order as containerIds.
     */
    private val titleId1 = ResIds.field_title_1
    private val titleId2 = ResIds.field_title_2
    private val titleId3 = ResIds.field_title_3
    private val titleId4 = ResIds.field_title_4
    private val titleId5 = ResIds.field_title_5
    private val titleId6 = ResIds.field_title_6
    private val titleId7 = ResIds.field_title_7
    private val titleId8 = ResIds.field_title_8
    private val titleId9 = ResIds.field_title_9
    private val titleId10 = ResIds.field_title_10
    private val titleId11 = ResIds.field_title_11
    private val titleId12 = ResIds.field_title_12
    private val titleId13 = ResIds.field_title_13
    private val titleId14 = ResIds.field_title_14
    private val titleId15 = ResIds.field_title_15
    private val titleId16 = ResIds.field_title_16
    private val titleId17 = ResIds.field_title_17
    private val titleId18 = ResIds.field_title_18
    private val titleId19 = ResIds.field_title_19
    private val titleId20 = ResIds.field_title_20
    private val titleIds = intArrayOf(
            titleId1, titleId2, titleId3, titleId4, titleId5, titleId6, titleId7, titleId8, titleId9, titleId10,
            titleId11, titleId12, titleId13, titleId14, titleId15, titleId16, titleId17, titleId18, titleId19, titleId20
    )

    /**
     * Subtitle text views of the field rows, filled from each element's subtitle.
     */
    private val contentId1 = ResIds.field_content_1
    private val contentId2 = ResIds.field_content_2
    private val contentId3 = ResIds.field_content_3
    private val contentId4 = ResIds.field_content_4
    private val contentId5 = ResIds.field_content_5
    private val contentId6 = ResIds.field_content_6
    private val contentId7 = ResIds.field_content_7
    private val contentId8 = ResIds.field_content_8
    private val contentId9 = ResIds.field_content_9
    private val contentId10 = ResIds.field_content_10
    private val contentId11 = ResIds.field_content_11
    private val contentId12 = ResIds.field_content_12
    private val contentId13 = ResIds.field_content_13
    private val contentId14 = ResIds.field_content_14
    private val contentId15 = ResIds.field_content_15
    private val contentId16 = ResIds.field_content_16
    private val contentId17 = ResIds.field_content_17
    private val contentId18 = ResIds.field_content_18
    private val contentId19 = ResIds.field_content_19
    private val contentId20 = ResIds.field_content_20
    private val contentIds = intArrayOf(
            contentId1, contentId2, contentId3, contentId4, contentId5, contentId6, contentId7, contentId8, contentId9, contentId10,
            contentId11, contentId12, contentId13, contentId14, contentId15, contentId16, contentId17, contentId18, contentId19, contentId20
    )

    /**
     * Containers of the optional show-map button in each field row, made visible only for map
     * actions.
     */
    private val containerBtnId1 = ResIds.field_container_btn_1
    private val containerBtnId2 = ResIds.field_container_btn_2
    private val containerBtnId3 = ResIds.field_container_btn_3
    private val containerBtnId4 = ResIds.field_container_btn_4
    private val containerBtnId5 = ResIds.field_container_btn_5
    private val containerBtnId6 = ResIds.field_container_btn_6
    private val containerBtnId7 = ResIds.field_container_btn_7
    private val containerBtnId8 = ResIds.field_container_btn_8
    private val containerBtnId9 = ResIds.field_container_btn_9
    private val containerBtnId10 = ResIds.field_container_btn_10
    private val containerBtnId11 = ResIds.field_container_btn_11
    private val containerBtnId12 = ResIds.field_container_btn_12
    private val containerBtnId13 = ResIds.field_container_btn_13
    private val containerBtnId14 = ResIds.field_container_btn_14
    private val containerBtnId15 = ResIds.field_container_btn_15
    private val containerBtnId16 = ResIds.field_container_btn_16
    private val containerBtnId17 = ResIds.field_container_btn_17
    private val containerBtnId18 = ResIds.field_container_btn_18
    private val containerBtnId19 = ResIds.field_container_btn_19
    private val containerBtnId20 = ResIds.field_container_btn_20
    private val containerBtnIds = intArrayOf(
            containerBtnId1, containerBtnId2, containerBtnId3, containerBtnId4, containerBtnId5, containerBtnId6, containerBtnId7, containerBtnId8, containerBtnId9, containerBtnId10,
            containerBtnId11, containerBtnId12, containerBtnId13, containerBtnId14, containerBtnId15, containerBtnId16, containerBtnId17, containerBtnId18, containerBtnId19, containerBtnId20
    )

    /**
     * Icon views inside the show-map buttons, in the same order as containerBtnIds.
     */
    private val iconBtnId1 = ResIds.field_icon_btn_1
    private val iconBtnId2 = ResIds.field_icon_btn_2
    private val iconBtnId3 = ResIds.field_icon_btn_3
    private val iconBtnId4 = ResIds.field_icon_btn_4
    private val iconBtnId5 = ResIds.field_icon_btn_5
    private val iconBtnId6 = ResIds.field_icon_btn_6
    private val iconBtnId7 = ResIds.field_icon_btn_7
    private val iconBtnId8 = ResIds.field_icon_btn_8
    private val iconBtnId9 = ResIds.field_icon_btn_9
    private val iconBtnId10 = ResIds.field_icon_btn_10
    private val iconBtnId11 = ResIds.field_icon_btn_11
    private val iconBtnId12 = ResIds.field_icon_btn_12
    private val iconBtnId13 = ResIds.field_icon_btn_13
    private val iconBtnId14 = ResIds.field_icon_btn_14
    private val iconBtnId15 = ResIds.field_icon_btn_15
    private val iconBtnId16 = ResIds.field_icon_btn_16
    private val iconBtnId17 = ResIds.field_icon_btn_17
    private val iconBtnId18 = ResIds.field_icon_btn_18
    private val iconBtnId19 = ResIds.field_icon_btn_19
    private val iconBtnId20 = ResIds.field_icon_btn_20
    private val iconBtnIds = intArrayOf(
            iconBtnId1, iconBtnId2, iconBtnId3, iconBtnId4, iconBtnId5, iconBtnId6, iconBtnId7, iconBtnId8, iconBtnId9, iconBtnId10,
            iconBtnId11, iconBtnId12, iconBtnId13, iconBtnId14, iconBtnId15, iconBtnId16, iconBtnId17, iconBtnId18, iconBtnId19, iconBtnId20
    )

    /**
     * Text views inside the show-map buttons, in the same order as containerBtnIds.
     */
    private val textBtnId1 = ResIds.field_text_btn_1
    private val textBtnId2 = ResIds.field_text_btn_2
    private val textBtnId3 = ResIds.field_text_btn_3
    private val textBtnId4 = ResIds.field_text_btn_4
    private val textBtnId5 = ResIds.field_text_btn_5
    private val textBtnId6 = ResIds.field_text_btn_6
    private val textBtnId7 = ResIds.field_text_btn_7
    private val textBtnId8 = ResIds.field_text_btn_8
    private val textBtnId9 = ResIds.field_text_btn_9
    private val textBtnId10 = ResIds.field_text_btn_10
    private val textBtnId11 = ResIds.field_text_btn_11
    private val textBtnId12 = ResIds.field_text_btn_12
    private val textBtnId13 = ResIds.field_text_btn_13
    private val textBtnId14 = ResIds.field_text_btn_14
    private val textBtnId15 = ResIds.field_text_btn_15
    private val textBtnId16 = ResIds.field_text_btn_16
    private val textBtnId17 = ResIds.field_text_btn_17
    private val textBtnId18 = ResIds.field_text_btn_18
    private val textBtnId19 = ResIds.field_text_btn_19
    private val textBtnId20 = ResIds.field_text_btn_20
    private val textBtnIds = intArrayOf(
            textBtnId1, textBtnId2, textBtnId3, textBtnId4, textBtnId5, textBtnId6, textBtnId7, textBtnId8, textBtnId9, textBtnId10,
            textBtnId11, textBtnId12, textBtnId13, textBtnId14, textBtnId15, textBtnId16, textBtnId17, textBtnId18, textBtnId19, textBtnId20
    )

    /**
     * Binds one model element to its numbered row in the inflated layout. The row is made visible
     * even when ccHost is null, but the click action, icon, texts and map button are only set up
     * when a host is present.
     */
    private inner class ElementHolder(view: View, element: DALVEZOElement, containerId: Int, containerBtnId: Int, iconId: Int, titleId: Int, contentId: Int, iconBtnId: Int, textBtnId: Int) {
        private var container: LinearLayout = view.findViewById(containerId)
        private var iconView: TextView? = null
        private var titleView: TextView? = null
        private var subtitleView: TextView? = null
        private var mapButtonContainer: LinearLayout? = null
        private var mapIconView: TextView? = null
        private var mapTextView: TextView? = null

        init {
            this.container.setVisibility(View.VISIBLE)
            val ccHost = ccHost
            if (ccHost != null) {
                // The action is built once, here, and reused on every tap, so later changes to the
                // element do not reach it.
                val mAction = element.makeCCAction(ccHost).getSubclassAction()

                // Each tap first reports a connect_to_contact event through firebaseEvent, with
                // the model's title and the element's title, both turned into an empty string when
                // null, and then runs the action.
                this.container.setOnClickListener(View.OnClickListener { v ->
                    var model = getViewModel()
                    firebaseEvent("connect_to_contact",
                            "contact" to (if (model != null) model.title else null).orEmpty(),
                            "mode" to element.title.orEmpty())
                    mAction.execute()
                })

                this.iconView = view.findViewById(iconId)
                // The glyph is set only when both name and font_name are present; a missing
                // iconset falls back to 0. A color string that Color.parseColor cannot read throws
                // IllegalArgumentException, which is not caught here and so leaves the
                // constructor.
                if (element.icon?.name != null && element.icon?.font_name != null) {
                    this.iconView?.setText(ccHost.getIconGlyph(element.icon?.getIconset() ?: 0, element.icon?.name!!))
                    this.iconView?.setTypeface(element.icon?.getTypeface(ccHost))
                    if (element.icon?.color != null) {
                        this.iconView?.setTextColor(Color.parseColor(element.icon?.color))
                    }
                }
                this.titleView = view.findViewById(titleId)
                // When the title or subtitle is null, the view keeps whatever text the layout
                // gives it.
                if (element.title != null) {
                    this.titleView?.setText(element.title)
                }
                this.subtitleView = view.findViewById(contentId)
                if (element.subtitle != null) {
                    this.subtitleView?.setText(element.subtitle)
                }

                // Either of the two type strings counts as a map action, and only those rows get
                // the extra show-map button, with its label and map glyph.
                if (mAction.type == ACShowMapAction.getActionType() || mAction.type == "ccShowMap") {
                    this.mapButtonContainer = view.findViewById(containerBtnId)

                    this.mapButtonContainer?.setVisibility(View.VISIBLE)
                    this.mapIconView = view.findViewById(iconBtnId)
                    this.mapTextView = view.findViewById(textBtnId)

                    this.mapTextView?.setText(ccHost.getString(StringIds.show_map))
                    this.mapIconView?.setText(ccHost.getIconGlyph(2000, "fa-map-o"))
                    if (this.mapIconView != null) {
                        this.mapIconView?.setTypeface(ccHost.iconTypefaces?.getTypeface("fontawesome"))
                    }
                }
            }
        }
    }

    /**
     * Both branches start from a fresh empty list, so calling this again drops the old holders.
     * Field i is bound to the i-th id in every array; for example, the third field uses
     * field_container_3, field_icon_3 and so on. A twenty-first field would index past the arrays
     * and throw.
     */
    private fun buildElementHolders(contactLayout: View) {
        if (viewModel?.fields == null) {
            elementHolders = ArrayList()
        } else {
            elementHolders = ArrayList()
            viewModel?.fields?.forEachIndexed { i, element ->
                elementHolders?.add(ElementHolder(contactLayout, element, containerIds[i], containerBtnIds[i], iconIds[i], titleIds[i], contentIds[i], iconBtnIds[i], textBtnIds[i]))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val ccHost = ccHost
        // Reports the screen view with the host's screen_contact string; a null host passes null.
        firebaseScreenView(ccHost?.getString(StringIds.screen_contact))
    }

    /**
     * Reads the selection state again on every resume, so the nav bar shows any change made while
     * the fragment was paused; non-selectable models skip this.
     */
    override fun onResume() {
        super.onResume()
        if (viewModel is DALVEZOSelectableContactViewModel) {
            val ccHost = ccHost
            ccHost?.showActionIcon()
            updateSelectionNav(viewModel as DALVEZOSelectableContactViewModel)
        }
    }

    /**
     * Also read by ElementHolder click listeners and the dialog callbacks, so they see whatever
     * model is current when they run.
     */
    fun getViewModel(): DALVEZOContactViewModel? {
        return viewModel
    }

    fun setViewModel(viewModel: DALVEZOContactViewModel) {
        if (viewModel is DALVEZOSelectableContactViewModel) {
            this.viewModel = DALVEZOSelectableContactViewModel()
        }
        // The field always ends up holding the passed model, whatever its type, so onCreateView's
        // type check sees the caller's object.
        this.viewModel = viewModel
    }

    /**
     * All content is filled only when both ccHost and viewModel are non-null; otherwise the plain
     * inflated layout is returned with no listeners attached.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(LayoutIds.fragment_contact, container, false)

        var model = this.viewModel
        // Reports the view event before any view lookup; a null model or title gives an empty
        // item_name.
        firebaseEvent("view_contact", "item_name" to (if (model != null) model.title else null).orEmpty())

        val imgHero = view.findViewById<ImageView>(ResIds.contact_hero)
        val imgThumbnail = view.findViewById<CircleImageView>(ResIds.img_contact_thumbnail)

        val title = view.findViewById<TextView>(ResIds.contact_title)
        val subtitle = view.findViewById<TextView>(ResIds.contact_subtitle)
        val description = view.findViewById<TextView>(ResIds.contact_description)
        val message = view.findViewById<TextView>(ResIds.contact_message)
        val messageContainer = view.findViewById<LinearLayout>(ResIds.contact_message_container)
        val buttonsGrid = view.findViewById<ExpandableHeightGridView>(ResIds.buttons_grid)
        this.navContainer = view.findViewById(ResIds.siv_action_container)
        this.iconView = view.findViewById(ResIds.siv_action_icon)
        this.labelView = view.findViewById(ResIds.siv_action_label)

        val ccHost = ccHost
        if (ccHost != null) {
            this.title = ccHost.getString(StringIds.title_contact)

            val viewModel = this.viewModel
            if (viewModel != null) {
                // Selectable models add the selection nav bar. The contact and template ids and
                // the label are copied into locals here, so the click listener keeps using these
                // values even if the model changes later.
                if (viewModel is DALVEZOSelectableContactViewModel) {
                    this.contactSelector = ccHost.getContactHelper()
                    val cid = viewModel.contact?.iid
                    val tid = viewModel.template?.iid
                    val label = viewModel.label
                    navContainer?.setVisibility(View.VISIBLE)
                    updateSelectionNav(viewModel)
                    navContainer?.setOnClickListener(View.OnClickListener {
                        val selector = contactSelector
                        // The lookup passes a null label, so it is matched only on the contact and
                        // template ids. A tap opens the deselect dialog when the contact is
                        // already selected and the select dialog otherwise; with no selector it
                        // always opens the select dialog.
                        if (selector != null && selector.isSelected(SelectedContact(cid, tid, null))) {
                            deselectDialog(label)
                        } else {
                            selectDialog(label)
                        }
                    })
                    // For selectable models the host title becomes the model's label, replacing
                    // the title_contact string set just above.
                    ccHost.setTitle(label)
                }

                title.setText(viewModel.title)
                // Subtitle, description and message are each hidden when null or empty; the
                // message hides its whole container rather than only the text view.
                if (viewModel.subtitle.isNullOrEmpty()) {
                    subtitle.setVisibility(View.GONE)
                } else {
                    subtitle.setText(viewModel.subtitle)
                }
                if (viewModel.description.isNullOrEmpty()) {
                    description.setVisibility(View.GONE)
                } else {
                    description.setText(viewModel.description)
                }

                if (viewModel.message.isNullOrEmpty()) {
                    messageContainer.setVisibility(View.GONE)
                } else {
                    message.setText(viewModel.message)
                }

                val connectBtn = view.findViewById<LinearLayout>(ResIds.btn_contact_connect)
                val connectIcon = view.findViewById<TextView>(ResIds.contact_connect_text)
                // The connect and menu buttons get their glyphs from the host's fontawesome
                // typeface.
                connectIcon.setText(ccHost.getIconGlyph(2000, "fa-plus"))
                connectIcon.setTypeface(ccHost.iconTypefaces?.getTypeface("fontawesome"))

                val menuBtn = view.findViewById<LinearLayout>(ResIds.ccHeroMenu)
                val menuIcon = view.findViewById<TextView>(ResIds.ccHeroMenuIcon)
                menuIcon.setTypeface(ccHost.iconTypefaces?.getTypeface("fontawesome"))
                menuIcon.setText(ccHost.getIconGlyph(2000, "fa-th"))
                menuBtn.setOnClickListener(View.OnClickListener { ccHost.showLandingMenu() })

                // The hero image is tried first. The thumbnail is loaded, and made visible, only
                // when the hero load did not return true, so a loaded hero leaves the thumbnail as
                // the layout has it. A null filename is passed as an empty string. Any exception
                // during loading hides both image views.
                try {
                    Log.e("CCFragContact", "Hero filename=" + viewModel.filename_img_hero)
                    val didSetHero = ccHost.getDalveZo()?.loadImage(viewModel.filename_img_hero ?: "", imgHero)
                    if (didSetHero != true) {
                        Log.i("CCFragContact", "Thumbnail filename=" + viewModel.filename_img_thumbnail)
                        val didSetThumbDrawable = ccHost.getDalveZo()?.loadImageWithoutCache(viewModel.filename_img_thumbnail ?: "", imgThumbnail)
                        Log.i("CCFragContact", "didSetThumbDrawable=$didSetThumbDrawable")
                        if (didSetThumbDrawable == true) {
                            imgThumbnail.setVisibility(View.VISIBLE)
                        } else {
                            imgThumbnail.setVisibility(View.GONE)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    imgHero.setVisibility(View.GONE)
                    imgThumbnail.setVisibility(View.GONE)
                }

                // Tapping connect reports the event with the add_to_contacts string as its mode
                // and then starts the permission flow through openContactPicker.
                connectBtn.setOnClickListener(View.OnClickListener { v ->
                    firebaseEvent("connect_to_contact",
                            "contact" to viewModel.title.orEmpty(),
                            "mode" to ccHost.getString(StringIds.add_to_contacts))
                    openContactPicker()
                })
                val buttons = viewModel.buttons
                // With no buttons the grid keeps its layout visibility and gets no adapter or
                // listener.
                if (!buttons.isEmpty()) {
                    buttonAdapter = ButtonListAdapter(ccHost, buttons)
                    buttonsGrid.setFocusable(false)
                    // setExpanded(true) lets the grid measure to the full height of its rows
                    // instead of scrolling inside its own bounds.
                    buttonsGrid.setExpanded(true)
                    buttonsGrid.setAdapter(buttonAdapter)
                    // A tapped element is turned into a fresh action on every tap. If building or
                    // running the action throws, the exception is printed and the event after it
                    // is not reported; a null element still reports an event with an empty mode.
                    buttonsGrid.setOnItemClickListener(AdapterView.OnItemClickListener { parent, itemView, position, id ->
                        var action: CCAction? = null
                        val element = buttonAdapter?.getElement(position)
                        try {
                            if (element != null) {
                                action = element.makeCCAction(ccHost)
                                action?.getSubclassAction()?.execute()
                            }
                            firebaseEvent("connect_to_contact",
                                    "contact" to viewModel.title.orEmpty(),
                                    "mode" to (if (element != null) element.title else null).orEmpty())
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    })
                    buttonsGrid.setVisibility(View.VISIBLE)
                }
                // The field rows are built last, from the same inflated view, and only when both
                // host and model are present.
                buildElementHolders(view)
            }
        }
        return view
    }

    /**
     * Only starts the permission request; whatever runs after permission is granted or refused is
     * decided by requestContactsPermission and its callbacks.
     */
    private fun openContactPicker() {
        requestContactsPermission()
    }

    /**
     * The confirm button reports select_contact with the nested contact's title and stores the
     * contact and template ids with this label through the selector. It then redraws the nav bar
     * as selected even when no selector is set, so the view can show a choice that was never
     * stored.
     */
    fun selectDialog(mLabel: String) {
        val ccHost = ccHost
        if (ccHost != null) {
            var builder = MaterialDialog(ccHost)
            builder.title(text = ccHost.formatString(StringIds.select_label, mLabel))
            builder.message(text = ccHost.formatString(StringIds.select_message, mLabel.lowercase()))
            builder.positiveButton(text = ccHost.formatString(StringIds.select_label, mLabel)) {
                var model = getViewModel()
                firebaseEvent("select_contact", "item_name" to (if (model != null) model.contact?.title else null).orEmpty())
                val selector = contactSelector
                if (selector != null) {
                    val cid = getViewModel()?.contact?.iid
                    val tid = getViewModel()?.template?.iid
                    selector.saveSelection(SelectedContact(cid, tid, mLabel))
                }
                updateSelectionView(true, mLabel)
            }
            builder.negativeButton(text = ccHost.getString(StringIds.cancel)) {}
            builder.show()
        }
    }

    /**
     * The confirm button reports deselect_contact and clears the selector's stored choice as a
     * whole, not just this contact's, then redraws the nav bar as unselected.
     */
    fun deselectDialog(mLabel: String) {
        val ccHost = ccHost
        if (ccHost != null) {
            var builder = MaterialDialog(ccHost)
            builder.title(text = ccHost.formatString(StringIds.select_label, mLabel))
            builder.message(text = ccHost.formatString(StringIds.select_message, mLabel.lowercase()))
            builder.positiveButton(text = ccHost.formatString(StringIds.deselect_label, mLabel)) {
                var model = getViewModel()
                firebaseEvent("deselect_contact", "item_name" to (if (model != null) model.contact?.title else null).orEmpty())
                val selector = contactSelector
                if (selector != null) {
                    selector.clearSelection()
                }
                updateSelectionView(false, mLabel)
            }
            builder.negativeButton(text = ccHost.getString(StringIds.cancel)) {}
            builder.show()
        }
    }

    /**
     * Shows the permission_denied string in a long toast, using the host as context.
     */
    fun showErrorToast() {
        val toast = Toast.makeText(ccHost, StringIds.permission_denied, Toast.LENGTH_LONG)
        toast.show()
    }

    /**
     * Shows a rationale dialog for a pending permission request; allow continues the request
     * through proceed and deny ends it through cancel.
     */
    fun showConfirmDialog(request: PermissionRequest) {
        AlertDialog.Builder(ccHost)
                .setMessage(StringIds.permission_rationale)
                .setPositiveButton(StringIds.allow, DialogInterface.OnClickListener { dialog, which -> request.proceed() })
                .setNegativeButton(StringIds.deny, DialogInterface.OnClickListener { dialog, which -> request.cancel() })
                .show()
    }

    /**
     * Sets the nav icon to the ionicons typeface, picks the selected or unselected glyph, and
     * tells the host to toggle its selection button with this fragment and label. The cast needs a
     * selectable model, which holds for every caller in this class. When labelView is null the
     * method returns after the host call, leaving the label untouched.
     */
    private fun updateSelectionView(isSelected: Boolean, label: String) {
        val ccHost = ccHost
        if (ccHost != null) {
            iconView?.let { it.setTypeface(ccHost.iconTypefaces?.getTypeface("ionicons")) }
            if (isSelected) {
                iconView?.setText(ccHost.getIconGlyph(2001, ccHost.getString(StringIds.icon_selected)))
                ccHost.toggleSelectionButton(true, this, label)

                // This local shadows the label parameter; the shown text is built from the model's
                // label, while the parameter goes only to the host's toggleSelectionButton.
                val label = labelView ?: return
                label.setText(ccHost.formatString(StringIds.selected_label, (viewModel as DALVEZOSelectableContactViewModel).label))
            } else {
                iconView?.setText(ccHost.getIconGlyph(2001, ccHost.getString(StringIds.icon_unselected)))
                ccHost.toggleSelectionButton(false, this, label)

                val label = labelView ?: return
                label.setText(ccHost.formatString(StringIds.select_label, (viewModel as DALVEZOSelectableContactViewModel).label))
            }
        }
    }

    /**
     * Maps the selector's stored state for this contact and template to the selected or unselected
     * view; a null selector gives the unselected view.
     */
    private fun updateSelectionNav(selectable: DALVEZOSelectableContactViewModel) {
        val cid = selectable.contact?.iid
        val tid = selectable.template?.iid
        val label = selectable.label

        Log.e("CCFragContact", "SETTING Right Nav to Selector")
        val selector = contactSelector
        if (selector != null && selector.isSelected(SelectedContact(cid, tid, null))) {
            updateSelectionView(true, label)
        } else {
            updateSelectionView(false, label)
        }
    }

    /**
     * Builds one batch of ContentProviderOperations: a raw contact insert with null account type
     * and name, then one data row for each non-null field, then the display name. For example, a
     * contact with only a mobile phone and an email gives four operations: raw contact, phone,
     * email and name. Any exception, such as one from applyBatch, shows its message in a short
     * toast in place of the success toast.
     */
    fun saveToContacts() {
        try {
            val ops = ArrayList<ContentProviderOperation>()
            // The raw contact insert is always the first operation, so this index is 0, matching
            // the literal 0 used in the back references below.
            val rawContactInsertIndex = ops.size
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build())

            if (viewModel?.contact?.office_phone != null) {
                // withValueBackReference fills RAW_CONTACT_ID from the result of operation 0, so
                // each data row attaches to the raw contact created in the same batch.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, viewModel?.contact?.office_phone)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                        .build())
            }
            if (viewModel?.contact?.mobile_phone != null) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, viewModel?.contact?.mobile_phone)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE)
                        .build())
            }
            if (viewModel?.contact?.other_phone != null) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, viewModel?.contact?.other_phone)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
                        .build())
            }
            if (viewModel?.contact?.home_phone != null) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, viewModel?.contact?.home_phone)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                        .build())
            }
            if (viewModel?.contact?.email != null) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, viewModel?.contact?.email)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                        .build())
            }
            // The address is built twice, once for the null check and once for the value; a null
            // result skips the postal row.
            if (viewModel?.contact?.buildFormattedMapAddress() != null) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, viewModel?.contact?.buildFormattedMapAddress())
                        .build())
            }

            // The name row is always added, even when the title is null, so every saved contact
            // has a StructuredName row.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, viewModel?.title)
                    .build())
            // With a null host or content resolver the batch is skipped, but the success toast
            // below is still shown.
            ccHost?.contentResolver?.applyBatch(ContactsContract.AUTHORITY, ops)
            Toast.makeText(ccHost, ccHost?.formatString(StringIds.contact_saved, viewModel?.title ?: ""), Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(ccHost, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    companion object
}
