/*
 * Supplies the object a MustacheFragment renders: one CFMustacheObj holding a style, a string map
 * and a contact-info map. Whichever setter runs first builds it, and getMustacheObject returns
 * null until then.
 */
package com.velvetro.cfframework.view

import app.host.HostActivity

import com.velvetro.acframework.fragment.MustacheFragment
import com.velvetro.ccframework.mustache.CCMustacheStyle
import com.velvetro.cfframework.model.CFContactInfo

class CFMustacheFragment : MustacheFragment() {

    companion object {
        const val VIEW_NAME = "CFMustache"
    }

    private var cfObj:CFMustacheObj? = null

    class CFMustacheObj(acHostActivity: HostActivity) {
        var style:CCMustacheStyle
        var map:Map<String,String>
        var ciMap:Map<String,List<CFContactInfo>>
        init {
            style = CCMustacheStyle(acHostActivity)
            map = mapOf()
            ciMap = mapOf()
        }
    }

    override fun getMustacheObject(): Any? {
        return cfObj
    }

    fun setCIObj(acHostActivity: HostActivity, ciMap:Map<String,List<CFContactInfo>>) {
        // Only the first call builds the object, so a host passed later is ignored and the other
        // map keeps its value.
        if (cfObj == null) { cfObj = CFMustacheObj(acHostActivity) }
        cfObj?.ciMap = ciMap
    }

    fun setObj(acHostActivity: HostActivity, map:Map<String,String>) {
        if (cfObj == null) { cfObj = CFMustacheObj(acHostActivity) }
        cfObj?.map = map
    }

}
