/*
 * Renders a Mustache template from the app's assets into a WebView and turns taps on certain links
 * into app actions. onCreateView inflates the layout, configures the WebView with
 * MustacheWebViewClient and then calls executeView. executeView builds the file name from
 * showViewAction's template, loads it from "config/mustache", compiles it and fills it with the
 * object from getMustacheObject. The result is loaded with the android_asset base URL, so relative
 * references resolve against the assets. Link navigations go through handleHref, where true
 * consumes the link and false lets the WebView load it; refresh re-renders into the existing
 * WebView.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ViewIds
import com.samskivert.mustache.Mustache
import app.util.AssetUtil
import com.velvetro.acframework.data.ACUri
import com.velvetro.acframework.data.action.ACAppLinkAction
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.data.action.ACSendEmailAction
import org.json.JSONException

open class MustacheFragment : BaseFragment() {
    /**
     * Stored without the extension; executeView sets it before getMustacheObject reads it, so the
     * data lookup always uses the current template.
     */
    protected var templateName: String = ""
    protected var webView: WebView? = null

    companion object {
        const val SCREEN_VIEW_NAME = "ACMustache"
        private const val TAG = "ACMustacheFrag"
        private const val MUSTACHE_EXT = ".mustache"
    }

    /**
     * Example: template "menu" gives fileName "menu.mustache" and templateName "menu";
     * "menu.mustache" keeps fileName and strips templateName to "menu".
     */
    open fun executeView() {
        var fileName = ""
        templateName = ""
        if (showViewAction != null) {
            fileName = showViewAction?.template ?: ""
            templateName = fileName
            if (!fileName.endsWith(MUSTACHE_EXT)) {
                fileName += MUSTACHE_EXT
            } else {
                // the template name is kept without the extension
                templateName = templateName.substring(0, templateName.length - MUSTACHE_EXT.length)
            }
        }

        // Also blank when there is no showViewAction, or when the template is exactly ".mustache",
        // since stripping leaves "".
        if (templateName.isBlank()) {
            toast("Mustache: missing template.")
            Log.e(TAG, "templateName was blank")
            return
        }

        // Without a host this stops silently, with no toast.
        val host = acHost ?: return
        // A null load result ends rendering with only a log entry and no toast.
        val templateString = AssetUtil.loadText(host.applicationContext,
                "config/mustache", fileName) ?: run {

            Log.e(TAG, "executeView(): The template returned a null result: $fileName")
            return
        }

        val tmpl = Mustache.compiler().compile(templateString)
        if (tmpl == null) {
            toast("Mustache: compile failed.")
            Log.e(TAG, "tmpl was null")
            return
        }
        Log.i(TAG, "Mustache template ${fileName} compiled")
        // A JSONException from getMustacheObject or a failure in execute lands here, and the
        // WebView keeps whatever it showed before.
        try {
            val mustacheObject: Any? = getMustacheObject()
            val html = tmpl.execute(mustacheObject)
            Log.d(TAG, "html = $html")
            // If onCreateView has not yet set webView, the safe call skips loading and the
            // rendered html is discarded.
            webView?.loadDataWithBaseURL("file:///android_asset/", html,
                    "text/html", "utf-8", null)
        }
        catch (e: Exception) {
            toast("Mustache: unable to compile: ${e.message}")
            e.message?.let { Log.e(TAG, it) }
            Log.d(TAG, templateString)
            e.printStackTrace()
        }
    }

    @Throws(JSONException::class)
    protected open fun getMustacheObject(): Any? {
        return acHost?.contentFragment?.createTemplateView(templateName)
    }

    /**
     * Every match needs a host; with no host attached the method returns false and the WebView
     * handles the URL itself.
     */
    protected open fun handleHref(view: WebView, url: String): Boolean {
        val uri = ACUri(url)
        Log.e(TAG, uri.toString())

        acHost?.let {
            if (uri.protocol == "tel" || uri.protocol == "telprompt") {
                val dialAction = ACDialAction(it)
                dialAction.phone = uri.action
                dialAction.execute()
                return true
            } else if (uri.protocol == "mailto" && uri.action != null) {
                val sendEmail = ACSendEmailAction(it)
                sendEmail.addToRecipient(uri.action?:"")
                sendEmail.subject = ""
                sendEmail.execute()
                return true
            } else if (uri.isVelveTroScheme() && uri.action != null && uri.action=="applink") {
                val applinkAction = ACAppLinkAction(it)
                applinkAction.androidPackageName = uri.getParam("googleplayid")
                applinkAction.execute()
                return true
            }

            // After reorderBackStack this still falls through to return false, so the WebView also
            // processes the URL.
            if (url.contains("contentlink")) {
                val cl = url.substring(14)
                if (cl.equals("mainMenu", ignoreCase = true)) {
                    acHost?.reorderBackStack()
                }
            }
        }

        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(LayoutIds.mustacheFragment, container, false)
        webView = view.findViewById<View>(ViewIds.webView) as WebView
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.javaScriptCanOpenWindowsAutomatically = true
        webView?.settings?.allowFileAccessFromFileURLs = false
        webView?.settings?.allowUniversalAccessFromFileURLs = false
        webView?.settings?.allowFileAccess = true
        webView?.settings?.allowContentAccess = true
        // Set before executeView runs, so links in the first render already route through
        // handleHref.
        webView?.webViewClient = MustacheWebViewClient()
        title = showViewAction?.title ?: ""
        // Rendering happens during view creation, so subclass overrides of getMustacheObject run
        // at that point.
        executeView()
        return view
    }

    protected inner class MustacheWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (handleHref(view, url)) return true
            return super.shouldOverrideUrlLoading(view, url)
        }
    }

    fun refresh() {
        executeView()
    }
}
