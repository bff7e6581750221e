/*
 * Displays an HTML string in a WebView with JavaScript and DOM storage turned on. loadHtml can be
 * called before or after the view exists. It stores the HTML and base URL and loads them at once
 * if the WebView is there, and onCreateView replays the stored HTML when it builds the view.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds

class WebContentFragment : BaseCcFragment() {

    private var webView: WebView? = null
    private var baseUrl: String? = null
    private var url = ""
    private var htmlData = ""
    private val emptyField = ""

    /**
     * Call this method after this fragment has been constructed in order to set the html to display.
     */
    fun loadHtml(data: String, tabTitle: String, base: String) {
        htmlData = data
        baseUrl = base
        // Does nothing while webView is null; the stored fields cover that case.
        webView?.loadDataWithBaseURL(base, data, "text/html", "utf-8", null)
        title = tabTitle
    }


    override
    fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstance: Bundle?
    ): View {
        val view: View = inflater.inflate(LayoutIds.fragment_web_content, container, false)
        // If the view with this id is not a WebView, the cast yields null and the whole setup
        // block is skipped.
        webView = view.findViewById<View>(ResIds.web_view) as? WebView
        webView?.apply {
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings?.allowFileAccessFromFileURLs = false
            settings?.allowUniversalAccessFromFileURLs = false
            settings?.allowFileAccess = true
            settings?.setAllowContentAccess(true)
            requestFocusFromTouch()
            if (this@WebContentFragment.url.length > 0) {
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                settings.builtInZoomControls = true
                loadUrl(this@WebContentFragment.url)
            }
            // Replays HTML given to loadHtml, including HTML set before this view existed or
            // before it was recreated.
            if (htmlData.length > 0) loadDataWithBaseURL(baseUrl, htmlData, "text/html", "utf-8", null)
        }

        return view
    }

}
