/*
 * Shows a special-topic page built from SpecialTopicObj, with a title and subtitle that are empty
 * when unset. The setters configure the title, subtitle, analytics screen name and action-icon
 * timing, and should run before the fragment starts. onStart and onStop then show or hide the
 * host's action icon, and handleHref shows "zoom:" image links full width through the host.
 */
package app.miteren

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.webkit.WebView
import app.host2.CCHostActivity
import com.velvetro.acframework.fragment.MustacheFragment
import com.velvetro.ccframework.mustache.SpecialTopicObj

class SpecialTopicFragment : MustacheFragment() {
	private var host: CCHostActivity? = null
	private var pageTitle: String? = null
	private var subtitle: String? = null
	private var analyticsScreen: String? = null
	private var visibilityTiming: VisibilityTiming? = null
	fun setVisibilityTiming(showNow: Boolean, hideAfter: Boolean) {
		visibilityTiming = VisibilityTiming(showNow, hideAfter)
	}

	fun setAnalyticsScreen(analyticsScreen: String) {
		this.analyticsScreen = analyticsScreen
	}

	/**
	 * Both attach callbacks store the host the same way, so whichever one runs sets it.
	 */
	override fun onAttach(context: Activity) {
		super.onAttach(context)
		if (acHost is CCHostActivity) {
			host = acHost as CCHostActivity?
		}
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		if (acHost is CCHostActivity) {
			host = acHost as CCHostActivity?
		}
	}

	fun setPageTitle(pageTitle: String?) {
		this.pageTitle = pageTitle
	}

	fun setSubtitle(subtitle: String?) {
		this.subtitle = subtitle
	}

	override fun getMustacheObject(): Any? {
		val acHost = this.acHost
		val title = if (pageTitle != null) pageTitle!! else ""
		val subtitle = if (this.subtitle != null) this.subtitle!! else ""
		return if (acHost != null) {
			SpecialTopicObj(acHost, title, subtitle)
		} else {
			null
		}
	}

	override fun onStart() {
		super.onStart()
		// Without a VisibilityTiming, the icon is hidden on start and shown again in onStop.
		if (visibilityTiming?.shouldShowNow() == true) {
			host?.showActionIcon()
		} else {
			host?.hideActionIcon()
		}
		if (analyticsScreen != null) host?.setCurrentScreen(analyticsScreen)
	}

	override fun onStop() {
		super.onStop()
		if (visibilityTiming?.shouldHideAfter() == true) {
			acHost?.hideActionIcon()
		} else {
			acHost?.showActionIcon()
		}
	}

	// "zoom:...?<image url>" links show the image full width
	override fun handleHref(view: WebView, url: String): Boolean {
		return if (url.startsWith("zoom:")) {
			// Everything after the first "?" is the image URL, so "zoom:img?pics/a.png" gives
			// "pics/a.png"; with no "?", the whole link, prefix included, is used. htmlEncode
			// keeps quotes in the URL from closing the src attribute.
			val start = url.indexOf("?")
			val imgUrl = url.substring(start + 1)
			val html =
					"<html><head></head><body><img width=\"100%\" src=\"" + TextUtils.htmlEncode(imgUrl) + "\"/></body></html>"
			host?.showFileContent(html, "", null)
			true
		} else {
			super.handleHref(view, url)
		}
	}

	private class VisibilityTiming(showNow: Boolean, hideAfter: Boolean) {
		private val showNow: Boolean
		private val hideAfter: Boolean
		fun shouldShowNow(): Boolean {
			return showNow
		}

		fun shouldHideAfter(): Boolean {
			return hideAfter
		}

		init {
			this.showNow = showNow
			this.hideAfter = hideAfter
		}
	}

	companion object
}
