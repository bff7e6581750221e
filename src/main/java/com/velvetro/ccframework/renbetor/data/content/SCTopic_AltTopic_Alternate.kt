/*
 * Holds an alternate topic's id and title, both set only by fromJSONShallow. They stay null when
 * that step fills nothing or throws.
 */
package com.velvetro.ccframework.renbetor.data.content

import json.JsonableBase
import org.json.JSONObject

class SCTopic_AltTopic_Alternate(jso: JSONObject) : JsonableBase()
{
  var id: String? = null
  var title: String? = null
  
  init {
    fromJSON(jso)
  }
  
  
  //region @Override JsonableBase
  override fun fromJSON(jso: JSONObject) {
    try {
      //Copy/migrate available props from JSON.
      fromJSONShallow(jso)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
  //endregion
}
