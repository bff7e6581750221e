/*
 * Holds a definition's header and its detail strings, read from one JSON object at construction.
 * The header is set only by fromJSONShallow, and each "detail" array entry is appended in order.
 */
package com.velvetro.ccframework.renbetor.data.content

import json.JsonableBase
import org.json.JSONObject

class SCTopic_Def(jso: JSONObject) : JsonableBase()
{
  companion object {
    protected const val PROP_DETAIL = "detail"
  }
  
  var header: String? = null
  val details = mutableListOf<String>()
  
  init {
    fromJSON(jso)
  }
  
  //region @Override JsonableBase
  override fun fromJSON(jso: JSONObject) {
    try {
      //Copy/migrate available props from JSON.
      fromJSONShallow(jso)
      
      //Get non-shallow props.
      if (jso.has(PROP_DETAIL)) {
        val jaDetail = jso.getJSONArray(PROP_DETAIL)
        // Cleared first so that repeated parsing replaces the details rather than extending them.
        this.details.clear()
        val count = jaDetail.length()
        for (i in 0 until count)
          this.details.add(jaDetail.getString(i))
      }
      
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
  //endregion
}
