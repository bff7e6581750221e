/*
 * Shows care advice for the encounter's first selected symptom and turns web-view link clicks into
 * sharing, menu navigation or dosage-table pages. onCreateView reads the encounter from the host
 * and loads the symptom's topic in a coroutine. handleHref and the email builders then read
 * ageGroup, item and topic, so a link clicked before that load finishes sees a null topic.
 */
package app.miteren

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import app.host2.CCHostActivity
import com.pelrolin.myach.R.string as StringIds
import app.nav.NavAnimations
import app.renbetor.encounter.Symptom
import app.renbetor.encounter.SymptomEncounter
import com.velvetro.acframework.data.action.ACSendEmailAction
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.BaseFragment.NavMode
import com.velvetro.acframework.fragment.MustacheFragment
import com.velvetro.ccframework.mustache.MiteRenObj
import com.velvetro.ccframework.renbetor.data.content.SCTopic
import java.net.URLDecoder
import kotlinx.coroutines.launch

class MiteRenFragment : MustacheFragment() {

    /**
     * Read from the host in onCreateView; null when no CCHostActivity host is attached.
     */
    private var ageGroup : SymptomEncounter? = null
    private var item: Symptom? = null
    /**
     * Set by onCreateView's coroutine; stays null until the lookup returns, or if it finds
     * nothing.
     */
    private var topic: SCTopic? = null

    private var host : CCHostActivity? = null

    override fun onAttach(context: Activity) {
        super.onAttach(context)
        acHost?.let {
            if (it is CCHostActivity)
                host = it
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        acHost?.let {
            if (it is CCHostActivity)
                host = it
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        ageGroup = host?.getEncounter()
        // no symptom selected yet
        try { item = ageGroup?.state?.selectedSymptoms?.get(0) }
        catch (e : IndexOutOfBoundsException) { }

        // A loading dialog covers the topic lookup, which is tied to the view lifecycle; an
        // encounter without a symptom topic looks up the id "0" instead.
        val pDialog = context?.let { host?.createLoadingDialog(it) }
        viewLifecycleOwner.lifecycleScope.launch {
            topic = host?.getLocaleHelper()?.getTopic(ageGroup?.findSymptomTopic()?.id ?: "0")
            pDialog?.dismiss()
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        host?.let {
            it.setCurrentScreen(it.getString(StringIds.analytics_screen_care_advice))
        }
    }

    override fun handleHref(view: WebView, url: String): Boolean {
        if (url.startsWith("contentlink")) {
            // skip the "contentlink://" prefix
            val cmd = url.substring(14)
            if (cmd.equals("share", true)) {
                val age = "age_group" to ageGroup?.ageGroupValue
                val title = "title" to topic?.title
                val id = "id" to topic?.id
                host?.logEvent("share_care_advice", age, title, id)
                // Without a host the link is reported as unhandled.
                val action = ACSendEmailAction(host ?: return false)
                action.subject = buildEmailSubject()
                action.message = buildEmailBody()
                action.execute()
            }
            else if (cmd.equals("menu", true))
                acHost?.reorderBackStack()
            else
                return false
            return true
        }

        if (url.startsWith("dosage://")) {
            val pDialog = context?.let { host?.createLoadingDialog(it) }
            viewLifecycleOwner.lifecycleScope.launch {
                var name = url.substring(url.indexOf("//")+2)
                if (name.contains("%"))
                    name = URLDecoder.decode(name, "UTF-8")
                val dosage = host?.getLocaleHelper()?.findDosageByName(name, ageGroup?.ageGroupValue ?: "Child")
                dosage?.id?.let { host?.getLocaleHelper()?.getDosage(it) }
                pDialog?.dismiss()
                // A local copy lets the compiler smart-cast the mutable property to non-null.
                val host = host
                if (dosage != null && host != null) {
                    host.logEvent(
                        "view_dosage_table",
                        "age_group" to ageGroup?.ageGroupValue,
                        "title" to dosage.title,
                        "id" to dosage.id,
                        "from" to topic?.title
                    )
                    val action = ACShowViewAction(host)
                    action.template = "specialtopic"
                    action.title = dosage.shortTitle
                    // The dosage page is a SpecialTopicFragment keyed by the dosage id and pushed
                    // onto the navigation stack.
                    val fragment = SpecialTopicFragment()
                    fragment.setPageTitle(dosage.id)
                    fragment.setSubtitle("specialtopic-d")
                    fragment.setAnalyticsScreen(host.getString(StringIds.analytics_screen_dosage_table))
                    fragment.showViewAction = action
                    host.navigateTo(fragment, NavAnimations(NavMode.PUSH))
                }
            }
            // Returns before the coroutine ends, so the web view never loads the dosage URL
            // itself; navigation happens once the lookup completes.
            return true
        }
        else
            host?.logEvent(
                "select_care_advice_link",
                "age_group" to ageGroup?.ageGroupValue,
                "title" to topic?.title,
                "id" to topic?.id,
                "url" to url
            )
        return super.handleHref(view, url)
    }

    override fun getMustacheObject(): Any? {
        return host?.let { MiteRenObj(it) }
    }

    private fun buildEmailSubject(): String {
        // String templates print null for a missing host or topic, e.g. a title of null before the
        // topic loads.
        return  "${host?.getString(StringIds.app_name)} ${host?.getString(StringIds.email_subject)}: ${topic?.title}"
    }

    private fun buildEmailBody(): String? {
        // Resource defaults apply when no symptom was selected; a selected symptom replaces both.
        var details = host?.getString(StringIds.email_details_default)
        var summary = host?.getString(StringIds.email_summary_default)

        item?.let {
            details = it.details
            summary = it.summary
        }

        // With no topic or no advice there is no body and null is returned; otherwise the body is
        // HTML with br breaks and a store link built from the package name.
        topic?.advice?.let { advice ->
            var message: String = ""
            message += "${host?.getString(StringIds.email_details_label)}: </b> $details"
            message += "<br/><br/><b>${host?.getString(StringIds.email_summary_label)}: </b> $summary"
            message += "<br/><br/><b>${host?.getString(StringIds.email_link_prefix)} <a href=\"https://play.google.com/store/apps/details?id=${host?.packageName}\"> ${host?.getString(StringIds.app_name)}</a> ${host?.getString(StringIds.email_link_suffix)}:</b>"
            message += "<br/>${advice.getAdviceEmail()}"

            message += "<br/><br/><br/><b>" + advice.footer + "</b>"

            return message
        }
        return null
    }

    companion object
}
