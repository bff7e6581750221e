/*
 * Builds an ordered list of onboarding pages from a JSON object. The constructor parses only when
 * data is given. Each entry of the "pages" array becomes a page built with the same host activity.
 * Errors are printed and swallowed, so a failure partway leaves the pages added before it.
 */
package com.velvetro.ccframework.dalvezo.model.view

import app.host2.CCHostActivity
import json.JsonableBase
import org.json.JSONObject

class CCModularOnboarding(jso: JSONObject?, ccHost: CCHostActivity) : JsonableBase() {
    var pages: MutableList<CCModularOnboardingPage> = ArrayList()
    protected var ccHost: CCHostActivity = ccHost

    /**
     * This must stay below the ccHost property, because initializers run in declaration order and
     * fromJSON passes ccHost to every page.
     */
    init {
        // A null object leaves pages empty, so getSize() returns 0.
        jso?.let { fromJSON(it) }
    }

    fun getSize(): Int {
        return pages.size
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_PAGES)) {
                val jsea = jso.getJSONArray(PROP_PAGES)
                pages = ArrayList(jsea.length())
                for (i in 0 until jsea.length()) {
                    pages.add(
                        CCModularOnboardingPage(
                            jsea.getJSONObject(i),
                            ccHost
                        )
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "CCModularOnboarding"
        const val PROP_PAGES = "pages"
    }
}
