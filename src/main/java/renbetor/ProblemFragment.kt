/*
 * Shows one symptom topic: its definition, an age-group line, icon glyphs and a horizontal image
 * strip, plus four rows that open follow-up screens through the host. The topic must be passed in
 * through setTopic before the view is created. onCreateView then records the topic on the host's
 * encounter, reads the topic's definition, images and related topics, and stores view references
 * in fields. The click handlers and the image coroutine read those fields later. Images are
 * fetched one at a time in a coroutine tied to the view lifecycle, and each navigation first logs
 * an analytics event with the topic title, id and age group.
 */
package renbetor

import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.miteren.MiteRenFragment
import app.miteren.SpecialTopicFragment
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import com.pelrolin.myach.R.array as TextFormatRes
import app.nav.NavAnimations
import app.symptoms.DetailsAdapter
import app.symptoms.ImageAdapter
import app.renbetor.encounter.SymptomEncounter
import app.renbetor.encounter.Topic
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.BaseFragment
import com.velvetro.ccframework.fragment.BaseCcFragment
import com.velvetro.ccframework.renbetor.data.content.SCImage
import com.velvetro.ccframework.renbetor.data.content.SCTopic
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ProblemFragment : BaseCcFragment() {

    /**
     * These view fields are set only in onCreateView, and only when both a topic and a host are
     * present, so every later access goes through safe calls.
     */
    private var whatToDoView: LinearLayout? = null
    private var relatedGuidesView: LinearLayout? = null
    private var miteRenView: RelativeLayout? = null
    private var causesView: RelativeLayout? = null
    private var imagesSection: LinearLayout? = null
    private var imagesRecycler: RecyclerView? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * Holds the host's encounter, which supplies the age-group value sent with each analytics
     * event here; when it is null, an empty string is sent.
     */
    private var ageGroup: SymptomEncounter? = null
    private var topic: SCTopic? = null
    private var definitionAdapter: DetailsAdapter? = null
    private var definitionList: ExpandableHeightListView? = null
    private var ageGroupText: TextView? = null
    private var checkIcon: TextView? = null
    private var warningIcon: TextView? = null
    private var homeIcon: TextView? = null
    private var infoIcon: TextView? = null
    private var chevronIcon: TextView? = null
    private var chevronIcon2: TextView? = null
    /**
     * Filled by the image coroutine and passed by reference to ImageAdapter. It is a field that
     * outlives the view, so it is cleared before each load.
     */
    private val images = mutableListOf<SCImage>()

    /**
     * Returns null when no topic was set. When the host is missing, it returns the inflated layout
     * with nothing bound and no listeners attached.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)
        val view = inflater.inflate(LayoutIds.fragment_problem, container, false)
        if (topic != null) {
            val ccHost = this@ProblemFragment.ccHost
            // The encounter gets this topic added as a symptom, with a missing id or title stored
            // as an empty string.
            ccHost?.let { host ->
                ageGroup = host.getEncounter().also { encounter ->
                    encounter?.addTopic(Topic(topic?.id ?: "", topic?.title ?: "", "symptom"))
                }
                title = topic?.title ?: ""

                // Set Definition
                val details = topic?.definition?.details ?: mutableListOf()
                // A missing definition gives an empty list, so the adapter shows no rows instead
                // of failing.
                definitionAdapter = DetailsAdapter(inflater, details)
                definitionList = view.findViewById(ResIds.definition_list)
                ageGroupText = view.findViewById(ResIds.age_group_text)
                checkIcon = view.findViewById(ResIds.check_icon)
                warningIcon = view.findViewById(ResIds.warning_icon)
                homeIcon = view.findViewById(ResIds.home_icon)
                infoIcon = view.findViewById(ResIds.info_icon)
                chevronIcon = view.findViewById(ResIds.chevron_icon)
                chevronIcon2 = view.findViewById(ResIds.chevron_icon_2)
                whatToDoView = view.findViewById(ResIds.what_to_do_view)
                relatedGuidesView = view.findViewById(ResIds.related_guides_view)
                miteRenView = view.findViewById(ResIds.care_advice_view)
                causesView = view.findViewById(ResIds.causes_view)
                imagesSection = view.findViewById(ResIds.images_section)

                // The age-group line keeps its layout default when the host has no encounter.
                ageGroup?.let { enc ->
                    ageGroupText?.text = host.formatEncounterString(TextFormatRes.age_group_format, enc)
                }
                definitionList?.adapter = definitionAdapter
                // isExpanded makes the list measure all its rows at once, so it takes the height
                // of its content instead of scrolling on its own.
                definitionList?.isExpanded = true

                // Get images
                images.clear()
                // The dialog is created only when the fragment has a context, and it is dismissed
                // in the finally block below.
                val progressDialog: ProgressDialog? = context?.let { host.createLoadingDialog(it) }

                // Runs in the view lifecycle scope, so the image loop is cancelled when the view
                // is destroyed. The dialog is dismissed when the loop finishes or is cancelled, and the
                // recycler is set up afterwards even when no image was found.
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                    topic?.images?.let {
                        // Walks the topic's image references in order. For example, three
                        // references give indices 0, 1 and 2, while an empty list skips the loop
                        // and the section is hidden below.
                        for (i in 0..<it.size) {
                            // Wait until the image loader is idle before requesting the next image
                            while (host.getLocaleHelper()?.imageLoading == true) {
                                delay(10)
                            }
                            // A reference with no id is looked up under a fixed fallback id.
                            // Lookups that return null add nothing, so images can end up shorter
                            // than the topic's list.
                            host.getLocaleHelper()?.getImage(it[i].id ?: "0")?.let {
                                images.add(it)
                            }
                        }
                    }
                    } finally {
                        progressDialog?.dismiss()
                    }

                    // Only an empty result hides the section; the recycler below is still
                    // configured either way.
                    if (images.size == 0) {
                        imagesSection?.visibility = View.GONE
                    }
                    // The recycler is looked up only after loading finishes, from the view
                    // captured when the coroutine started.
                    imagesRecycler = view.findViewById(ResIds.images_recycler)
                    layoutManager = LinearLayoutManager(host, LinearLayoutManager.HORIZONTAL, false)
                    imagesRecycler?.layoutManager = layoutManager
                    // Without a locale helper, no adapter is attached and the strip stays empty.
                    host.getLocaleHelper()?.let {
                        imagesRecycler?.adapter = ImageAdapter(images, it, object: ImageAdapter.OnImageClickListener {
                            override fun onImageClick(mImage: SCImage) {
                                // Tapping an image opens a special-topic page keyed by that
                                // image's id rather than by the topic's id.
                                firebaseEvent("view_image",
                                    "image_title" to mImage.title.orEmpty(),
                                    "image_id" to mImage.id.orEmpty(),
                                    "care_guide" to topic?.title.orEmpty(),
                                    "care_guide_id" to topic?.id.orEmpty(),
                                    "age_group" to ageGroup?.ageGroupValue.orEmpty())
                                val viewAction = ACShowViewAction(host)
                                viewAction.template = "specialtopic"
                                viewAction.title = mImage.title
                                val fragment = SpecialTopicFragment()
                                fragment.setPageTitle(mImage.id)
                                fragment.setSubtitle("specialtopic-fa")
                                fragment.setAnalyticsScreen(host.getString(StringIds.analytics_screen_image_topic))
                                fragment.showViewAction = viewAction
                                host.navigateTo(fragment, NavAnimations(BaseFragment.NavMode.PUSH))
                            }
                        })
                    }
                }

                // Icons
                checkIcon?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
                warningIcon?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
                homeIcon?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
                infoIcon?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
                chevronIcon?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
                chevronIcon2?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
                // All six icons use the same icon typeface and the same glyph lookup; only the
                // glyph name differs.
                chevronIcon?.text = host.getIconGlyph(2000, "fa-angle-right")
                chevronIcon2?.text = host.getIconGlyph(2000, "fa-angle-right")
                checkIcon?.text = host.getIconGlyph(2000, "fa-check-square")
                warningIcon?.text = host.getIconGlyph(2000, "fa-exclamation-triangle")
                homeIcon?.text = host.getIconGlyph(2000, "fa-home")
                infoIcon?.text = host.getIconGlyph(2000, "fa-info-circle")

                // Listeners
                whatToDoView?.setOnClickListener {
                    // Each analytics parameter falls back to an empty string when the topic or the
                    // encounter lacks the value.
                    firebaseEvent("view_what_to_do",
                        "age_group" to ageGroup?.ageGroupValue.orEmpty(),
                        "title" to topic?.title.orEmpty(),
                        "id" to topic?.id.orEmpty())
                    host.navigateTo(WhatToDoFragment(), NavAnimations(BaseFragment.NavMode.PUSH))
                }
                miteRenView?.setOnClickListener {
                    firebaseEvent("view_care_advice",
                        "age_group" to ageGroup?.ageGroupValue.orEmpty(),
                        "title" to topic?.title.orEmpty(),
                        "id" to topic?.id.orEmpty())
                    val action = ACShowViewAction(host);
                    action.template = "miteren";
                    // The care-advice page takes its title from the topic's advice, which may be
                    // null.
                    action.title = topic?.advice?.title;
                    val fragment = MiteRenFragment();
                    fragment.showViewAction = action;
                    host.navigateTo(fragment, NavAnimations(BaseFragment.NavMode.PUSH))
                }
                causesView?.setOnClickListener {
                    firebaseEvent("view_care_guide_causes",
                        "age_group" to ageGroup?.ageGroupValue.orEmpty(),
                        "title" to topic?.title.orEmpty(),
                        "id" to topic?.id.orEmpty())
                    val viewAction = ACShowViewAction(host)
                    viewAction.template = "specialtopic"
                    viewAction.title = topic?.title
                    val fragment = SpecialTopicFragment()
                    // Unlike the image path, the causes page is keyed by the topic id.
                    fragment.setPageTitle(topic?.id)
                    fragment.setSubtitle("specialtopic-c")
                    fragment.setAnalyticsScreen(host.getString(StringIds.analytics_screen_causes_and_more_info))
                    fragment.showViewAction = viewAction
                    host.navigateTo(fragment, NavAnimations(BaseFragment.NavMode.PUSH))
                }
                // Without related topics, only a notice is shown
                var showAlert = true
                // showAlert stays true when the related-topic list is null or empty. It is
                // computed once, here, and the click listener below only reads it.
                topic?.altTopic?.altTopics?.let {
                    if (it.isNotEmpty()) showAlert = false
                }

                relatedGuidesView?.setOnClickListener {
                    // With related topics, the list fragment receives this same topic. Without
                    // them, a long toast says there are none and no event is logged.
                    if (!showAlert) {
                        firebaseEvent("view_related_care_guides",
                            "age_group" to ageGroup?.ageGroupValue.orEmpty(),
                            "title" to topic?.title.orEmpty(),
                            "id" to topic?.id.orEmpty())
                        val relatedGuidesFragment = RelatedCareFragment()
                        relatedGuidesFragment.setTopic(topic)
                        host.navigateTo(relatedGuidesFragment, NavAnimations(BaseFragment.NavMode.PUSH))
                    } else Toast.makeText(host, host.getString(StringIds.no_related_care_guides), Toast.LENGTH_LONG).show()
                }
            }
        } else {
            // Returning null leaves the fragment with no view at all.
            Log.e("ACProblemFrag", "onCreateView() : mTopic was null")
            return null
        }

        return view
    }

    /**
     * The screen-view event is sent on each start, so coming back to this fragment logs it again.
     * With no host, a null screen name is passed.
     */
    override fun onStart() {
        super.onStart()
        firebaseScreenView(ccHost?.getString(StringIds.analytics_screen_problem))
    }

    /**
     * Must be called before onCreateView runs; otherwise the fragment shows no view. The click
     * handlers read the field when tapped, so a later call changes the values they log.
     */
    fun setTopic(mTopic: SCTopic) {
        this.topic = mTopic
    }

    companion object
}
