package app.miteren

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.host2.CCHostActivity
import app.util.AssetUtil
import com.velvetro.acframework.analytics.ACFirebaseEvent
import com.velvetro.acframework.fragment.MustacheFragment
import com.velvetro.ccframework.action.CCAction
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOMustacheTemplate
import com.google.gson.Gson
import com.samskivert.mustache.Mustache
import java.io.Reader
import java.io.StringReader
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.LinkedHashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class CCMustacheFragment : MustacheFragment() {
	private var template: DALVEZOMustacheTemplate? = null
	fun setTemplate(template: DALVEZOMustacheTemplate) {
		this.template = template
	}

	override fun handleHref(view: WebView, url1: String): Boolean {
		var url = url1
		if (url.startsWith("https")) {
			url = "acaction://openURL?url=" + Uri.encode(url)
		}
		// The result is true only when an action was built and executed. With a null host or no
		// action JSON, the tap is reported unhandled, and other schemes, plain http included, go
		// to the base handler.
		return if (url.startsWith("acaction")) {
			val acHost: CCHostActivity? = this.acHost as CCHostActivity?
			if (acHost != null) {
				val ccAction = CCAction(acHost)
				val action = buildActionJson(url)
				if (action != null) {
					ccAction.fromJSON(action)
					ccAction.getSubclassAction().execute()
					true
				} else false
			} else false
		} else super.handleHref(view, url)
	}

	fun buildActionJson(actionString: String?): JSONObject? {
		val params = parseActionParams(actionString)
		// Firebase event describing the selected item
		var myfirebaseEvent: JSONObject? = null
		val item = params?.get("item")
		var firebaseBundles: JSONArray? = null
		firebaseBundles = JSONArray()
		var bundleTitle: JSONObject? = null
		var bundleItem: JSONObject? = null
		// Only links that carry an item parameter get a "select_from_webview" event, whose bundle
		// lists the template title and the item as name/value pairs.
		if (item != null) {
			try {
				bundleTitle = JSONObject()
				val title = template?.title
				bundleTitle!!.put(ACFirebaseEvent.parameterNameKey, "title")
				bundleTitle!!.put(ACFirebaseEvent.parameterValueKey, title)
				bundleItem = JSONObject()
				bundleItem!!.put(ACFirebaseEvent.parameterNameKey, "item")
				bundleItem!!.put(ACFirebaseEvent.parameterValueKey, item)
				firebaseBundles!!.put(bundleTitle)
				firebaseBundles!!.put(bundleItem)
				val firebaseEvent = JSONObject()
				firebaseEvent.put(ACFirebaseEvent.parameterNameKey, "select_from_webview")
				firebaseEvent.put(ACFirebaseEvent.bundleKey, firebaseBundles)
				myfirebaseEvent = firebaseEvent
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
		var jsonAction: JSONObject? = null
		// The action is still built when there is no firebase event.
		jsonAction = AssetUtil.parseJsonObject(Gson().toJson(params))
		// The event is put after the parameters are converted, so it replaces any link parameter
		// that is also named firebaseEvent.
		if (myfirebaseEvent != null && jsonAction != null) {
			try {
				jsonAction!!.put("firebaseEvent", myfirebaseEvent)
			} catch (e: JSONException) {
				e.printStackTrace()
			}
		}
		return jsonAction
	}

	override fun executeView() {
		val baseMustache = AssetUtil.loadText(acHost, "config/mustache", "master.mustache")
		val baseMustacheStr = baseMustache ?: ""
		// The master template pulls in the current template's CSS and body through the "ccstyle"
		// and "body" partial names; any other partial name gets a null reader and an error log.
		val getTemplate = object : Mustache.TemplateLoader {

			override fun getTemplate(templateName: String?): Reader? {
				var ret: StringReader? = null
				ret = if (templateName == "ccstyle") {
					StringReader(template?.style)
				} else if (templateName == "body") {
					Log.i("CCMustacheFragment", "returning body:" + template?.body)
					StringReader(template?.body)
				} else {
					Log.e("CCMustacheFragment", "executeView().getTemplate():: returning NULL")
					null
				}
				return ret
			}
		}

		try {
			val mch = Mustache.compiler().withLoader(getTemplate)
			val mt = mch.compile(baseMustacheStr)
			val html = mt.execute(getMustacheObject())
			webView?.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null)
		} catch (e: Exception) {
			e.printStackTrace()
			toast("" + e.message)
		}
	}

	private fun parseActionParams(actionString: String?): MutableMap<String, String>? {
		val actionUri = Uri.parse(actionString)
		val action = actionUri.authority
		return try {
			val ret = parseQueryMap(actionUri)
			// This is put after the query is parsed, so a query key named type is overwritten by
			// the authority, or by an empty string when there is none.
			ret.put("type", if (action != null) action else "")
			ret
		} catch (e: UnsupportedEncodingException) {
			e.printStackTrace()
			null
		}
	}

	override fun onCreateView(inflater: LayoutInflater,
	                          container: ViewGroup?,
	                          savedInstanceState: Bundle?): View? {
		val vw: View? = super.onCreateView(inflater, container, savedInstanceState)
		try {
			acHost?.setTitle(template?.title)
		} catch (e: Exception) {
			e.printStackTrace()
		}
		return vw
	}

	companion object {
		/**
		 * Keys keep their order of appearance; a repeated key keeps its last value. A pair without
		 * "=" is skipped.
		 */
		private fun parseQueryMap(uri: Uri): MutableMap<String, String> {
			/* the query without the leading '?' */
			val str = uri.encodedQuery
			var key: String
			var value: String
			val qs: MutableMap<String, String> = LinkedHashMap()
			// The encoded query is split first and each half decoded afterwards, so encoded & and
			// = inside values survive: "q=a%26b+c&" yields {q="a&b c"}, and the trailing empty
			// piece is dropped.
			val pairs = str?.split("&".toRegex())?.dropLastWhile { it.isEmpty() }
			if (pairs != null) {
				for (pair in pairs) {
					val index = pair.indexOf("=")
					if (index < 0) continue
					key = URLDecoder.decode(pair.substring(0, index), "UTF-8")
					value = URLDecoder.decode(pair.substring(index + 1), "UTF-8")
					Log.i("CCMustacheFragment", "key=" + key + " :: value=" + value)
					qs[key] = value
				}
			}
			return qs
		}
	}
}
