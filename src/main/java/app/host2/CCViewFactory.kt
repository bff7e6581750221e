/*
 * Turns a show-view action's view name into the fragment the host activity displays. Menu and
 * contact views load their data through ccHost.getDalveZo(), using action.resource and
 * action.template as keys. A few health views log an event through ccHost.logEvent before their
 * fragment is built. "CCWebview" fragments are cached per template name, so repeated requests
 * reuse one instance. Names not matched here go to the base ViewFactory, and every non-null result
 * gets the action as its showViewAction.
 */
package app.host2

import app.host2.CCHostActivity
import app.miteren.CCMustacheFragment
import app.miteren.SpecialTopicFragment
import app.menu.ButtonMenuFragment
import app.menu.ListMenuFragment
import app.util.AssetUtil
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.BaseFragment
import com.velvetro.acframework.fragment.ViewFactory
import com.velvetro.ccframework.dalvezo.model.data.DALVEZODataApp
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOSelectableContactViewModel
import com.velvetro.ccframework.fragment.ContactFragment
import com.velvetro.ccframework.fragment.FeedbackFragment
import com.velvetro.ccframework.fragment.MedicationsFragment
import com.velvetro.ccframework.fragment.ProfilesFragment
import com.velvetro.ccframework.fragment.SettingsFragment
import com.velvetro.ccframework.mustache.CCMustacheObj
import com.velvetro.cfframework.view.CFContactFragment
import com.velvetro.cfframework.view.CFContactResultsFragment
import com.velvetro.cfframework.view.CFContactSearchFragment
import com.velvetro.cfframework.view.CFFacilityFragment
import com.velvetro.cfframework.view.CFFacilityResultsFragment
import com.velvetro.cfframework.view.CFFavoritesFragment
import com.velvetro.cfframework.view.CFMustacheFragment
import renbetor.FirstAidFragment
import renbetor.ParentAdviceFragment
import renbetor.ProfileSelectFragment

// ------------------------------------------------------------------------
// CCViewFactory
// ------------------------------------------------------------------------

open class CCViewFactory(ccHost: CCHostActivity) : ViewFactory(ccHost)
{
    /**
     * Kept as a private field because the base class receives the host but this class still calls
     * getDalveZo, logEvent and AssetUtil with it.
     */
    private val ccHost = ccHost

    companion object {}

    /**
     * Keyed by template name for the life of the factory; nothing in this class removes entries,
     * so a cached fragment is returned for every later request with that name.
     */
    private val templateCache = mutableMapOf<String, CCMustacheFragment>()

    /**
     * The template name is ignored; each call builds a fresh CCMustacheObj bound to the host.
     */
    override fun createTemplateView(templateName: String): Any
    {
        return CCMustacheObj(ccHost)
    }

    override fun createView(action: ACShowViewAction) : BaseFragment?
    {
        // A null view name is logged and replaced by "" through an immediately invoked lambda; ""
        // matches no branch, so such actions fall through to super.createView.
        val view = action.view ?: {
            android.util.Log.e("CCViewFactory", "getView(): viewName was null!")
            ""
        }()

        // some may need extra data
        val resource  = action.resource
        val template  = action.template

        // if we end up with an object
        var fragment: BaseFragment? = null

        when (view) {
            "CCButtonMenu",
            "CCImageButtonMenu" -> {
                // Button menus turn a null resource into "" before the lookup, while list menus
                // below pass it unchanged; if getDalveZo() returns null, setMenu receives null.
                val menu = ccHost.getDalveZo()?.getMenu(resource ?: "")

                fragment = ButtonMenuFragment().apply { setMenu(menu) }
            }
            "CCListMenu",
            "CCSelectableContactMenu" -> {
                val menu = ccHost.getDalveZo()?.getMenu(resource)

                // showViewAction is also assigned at the end of createView, so setting it here
                // only makes it available earlier, inside apply.
                fragment = ListMenuFragment().apply {
                    setMenu(menu)
                    showViewAction = action
                }
            }

            "CCContact",
            "CCSelectableContact" -> {
                fragment = ContactFragment()
                // The ContactFragment is returned even when resource, template or the view model
                // is missing, just without a view model.
                if (resource != null && template != null) {
                    val viewModel = ccHost.getDalveZo()?.getContactViewModel(resource, template)
                    if (viewModel != null)
                        // The selectable variant wraps the same view model together with the
                        // action title, using "" when there is no title.
                        if (view == "CCSelectableContact") {
                            val title = action?.title ?: ""
                            val smodel = DALVEZOSelectableContactViewModel(viewModel, title)
                            fragment.setViewModel(smodel)
                        } else if (view == "CCContact") {
                            fragment.setViewModel(viewModel)
                        }
                }
            }

            //
            // CCHealth
            //
            "CCHealthProfiles" -> {
                fragment = ProfilesFragment()
            }

            "CCSymptoms" -> {
                ccHost.logEvent("enter_symptoms")
                fragment = ProfileSelectFragment()
            }
            "CCParentAdvice" -> {
                ccHost.logEvent("enter_parent_advice")
                fragment = ParentAdviceFragment()
            }
            "CCFragSpecialTopic" -> {
                // The resource becomes the page title and the original template becomes the
                // subtitle before the template is replaced below.
                fragment = SpecialTopicFragment().apply {
                    setPageTitle(resource)
                    setSubtitle(template)
                }
                action.template = "specialtopic"
            }
            "CCMedications" -> {
                ccHost.logEvent("enter_meds")
                fragment = MedicationsFragment()
            }
            "CCFirstAid" -> {
                fragment = FirstAidFragment()
            }

            //
            // CCWebView
            //
            "CCWebview" -> {
                // With a null template no fragment is made; createView then returns null and skips
                // the final assignment.
                if (template != null) {
                    // The lookup runs on cache hits too, but its result is used only when a new
                    // fragment is built.
                    val mtemplate = ccHost.getDalveZo()?.getMustacheTemplate(template)

                    if (!templateCache.containsKey(template)) {
                        fragment = CCMustacheFragment().apply {
                            if (mtemplate != null)
                                setTemplate(mtemplate)
                            else
                                android.util.Log.e("CCViewFactory", "Template for " + template + " not found in content!")
                        }

                        // The fragment is cached even if its template was not found. For example,
                        // a first request for "home" without content caches a template-less
                        // fragment, and the next "home" request gets that same instance.
                        templateCache[template] = fragment
                    }
                    else
                        fragment = templateCache[template]
                }
            }


            //
            // Misc
            //
            "CCSettings" -> {
                fragment = SettingsFragment()
            }

            "CCFeedback" -> {
                fragment = FeedbackFragment().apply {
                    try {
                        // Any exception from loading or parsing app.json is printed and swallowed;
                        // the fragment is still returned, only without the extra recipient.
                        val appJson = AssetUtil.loadJsonFromDirectory(ccHost, "cc", "app.json")
                        if (appJson != null)
                            setExtraRecipient(DALVEZODataApp(appJson).support_email)
                    }
                    catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }

            //
            // CFContact
            //
            "CFContactSearch" -> {
                fragment = CFContactSearchFragment().apply { showViewAction = action }
            }

            "CFContactResults" -> {
                fragment = CFContactResultsFragment().apply { showViewAction = action }
            }

            "CFContact" -> {
                fragment = CFContactFragment().apply { showViewAction = action }
            }

            //
            // CFFacility
            //
            "CFFacility" -> {
                fragment = CFFacilityFragment().apply { showViewAction = action }
            }

            "CFFacilityResults" -> {
                fragment = CFFacilityResultsFragment().apply { showViewAction = action }
            }

            "CFFavorites" -> {
                fragment = CFFavoritesFragment().apply { showViewAction = action }
            }

            "CFMustache" -> {
                fragment = CFMustacheFragment().apply { showViewAction = action }
            }

            else -> {
                // Unknown view names go to the base factory, which may return null.
                fragment = super.createView(action)
            }
        }

        // This runs for every branch; the safe call skips it when no fragment was produced.
        fragment?.showViewAction = action
        return fragment
    }
}
