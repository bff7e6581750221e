/*
 * Holds a header and a list of alternate topics from one JSON object, building a
 * SCTopic_AltTopic_Alternate for each entry of the "alternatetopic" array.
 */
package com.velvetro.ccframework.renbetor.data.content

import json.JsonableBase
import org.json.JSONObject

class SCTopic_AltTopic(jso: JSONObject) : JsonableBase()
{
  companion object {
    protected const val PROP_ALT_TOPICS = "alternatetopic"
  }
  
  var header: String? = null
  val altTopics = mutableListOf<SCTopic_AltTopic_Alternate>()
  
  init {
    fromJSON(jso)
  }
  
  
  //region @Override JsonableBase
  override fun fromJSON(jso: JSONObject) {
    try {
      //Copy/migrate available props from JSON.
      fromJSONShallow(jso)
      //Get non-shallow props.
      if (jso.has(PROP_ALT_TOPICS)) {
        val jaAlt = jso.getJSONArray(PROP_ALT_TOPICS)
        // A failure inside the loop leaves the list with the items added so far, because the outer
        // catch only prints the stack trace.
        this.altTopics.clear()
        val count = jaAlt.length()
        for (i in 0 until count) {
          val itemJso = jaAlt.getJSONObject(i)
          val item = SCTopic_AltTopic_Alternate(itemJso)
          this.altTopics.add(item)
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
  //endregion
}
