/*
 * Builds one symptom topic from a JSON wrapper whose "topic" object holds the data. Simple fields
 * come from fromJSONShallow, and nested sections become SCTopic_AltTopic, SCTopic_Def,
 * SCTopic_Advice, SCTopic_Disposition, SCTopic_FirstAid and SCTopic_Image objects. The content
 * provider cp is handed to the advice, and the topic itself is handed to each disposition. Parsing
 * runs once from init. A missing "topic" key throws, and the outer catch then leaves every field
 * at its default.
 */
package com.velvetro.ccframework.renbetor.data.content

import android.util.Log
import app.renbetor.SymptomContentProvider
import json.JsonableBase
import org.json.JSONException
import org.json.JSONObject

class SCTopic(
  jso: JSONObject,
  val cp: SymptomContentProvider
  ) : JsonableBase()
{
  companion object {
    const val TAG: String = "SCTopic"
    protected const val PROP_ALT_TOPICS = "alternatetopics"
    protected const val PROP_DEFINITION = "definition"
    protected const val PROP_PEDIATRIC = "pediatric"
    protected const val PROP_ADVICE = "advice"
    protected const val PROP_DISPOSITIONS = "dispositions"
    protected const val PROP_FIRST_AID = "firstaid"
    protected const val PROP_IMAGES = "images"
    protected const val PROP_BODY_AREAS = "bodyareas"
  }
  
  var id: String? = null
  var title: String? = null
  var gender: String? = null
  var background: String? = null
  var disclaimer: String? = null
  var copyright: String? = null
  var isPediatric: Boolean = false
  /**
   * Set only inside fromJSON and stays null when its key is absent.
   */
  var altTopic: SCTopic_AltTopic? = null
  private set(value) { field = value }
  var definition: SCTopic_Def? = null
  private set(value) { field = value }
  var advice: SCTopic_Advice? = null
  private set(value) { field = value }
  val firstAid = mutableListOf<SCTopic_FirstAid>()
  val images = mutableListOf<SCTopic_Image>()
  val dispositions = mutableListOf<SCTopic_Disposition>()
  val bodyareas = mutableListOf<String>()
  
  init {
    fromJSON(jso)
  }


  //region @Override JsonableBase
  override fun fromJSON(jso: JSONObject) {
    try {
      val topicJso = jso.getJSONObject("topic")
  
      //Copy/migrate available props from JSON.
      fromJSONShallow(topicJso)
  
      //Get non-shallow props.
      if (topicJso.has(PROP_ALT_TOPICS)) {
        val altTopicsJso = topicJso.getJSONObject(PROP_ALT_TOPICS)
        this.altTopic = SCTopic_AltTopic(altTopicsJso)
      }
      if (topicJso.has(PROP_DEFINITION)) {
        val definitionJso = topicJso.getJSONObject(PROP_DEFINITION)
        this.definition = SCTopic_Def(definitionJso)
      }
      // This is read before the advice block because SCTopic_Advice receives isPediatric when it
      // is built. Moving this below would pass the default false.
      if (topicJso.has(PROP_PEDIATRIC))
        this.isPediatric = topicJso.getBoolean(PROP_PEDIATRIC)
  
      if (topicJso.has(PROP_ADVICE)) {
        val adviceJso = topicJso.getJSONObject(PROP_ADVICE)
        this.advice = SCTopic_Advice(adviceJso, this.isPediatric, this.cp)
      }
      if (topicJso.has(PROP_BODY_AREAS)) {
        // Each array has its own try, so a JSONException stops only that list. The list keeps the
        // items added before the failing index, and later sections still parse.
        try {
          val jaAreas = topicJso.getJSONArray(PROP_BODY_AREAS)
          // The list is cleared only when the key exists. Calling fromJSON again without the key
          // keeps the old items, and calling it with the key does not duplicate them.
          this.bodyareas.clear()
          val count = jaAreas.length()
          for (i in 0 until count)
            this.bodyareas.add(jaAreas.getString(i))
        } catch (e: JSONException) {
          //Ignore
          Log.e(TAG, "SCTopic " + e.message)
        }
      }
      
      if (topicJso.has(PROP_DISPOSITIONS)) {
        try {
          val jaDisps = topicJso.getJSONArray(PROP_DISPOSITIONS)
          this.dispositions.clear()
          val count = jaDisps.length()
          for (i in 0 until count) {
            val itemJso = jaDisps.getJSONObject(i)
            // Each disposition gets this topic while the topic is still being parsed. Anything the
            // disposition reads from it during its own construction sees firstAid and images not
            // yet filled.
            val item = SCTopic_Disposition(itemJso, this)
            this.dispositions.add(item)
          }
        } catch (e: JSONException) {
          //Ignore
          Log.e(TAG, "SCTopic " + e.message)
        }
      }

      if (topicJso.has(PROP_FIRST_AID)) {
        try {
          val jaFirstAid = topicJso.getJSONArray(PROP_FIRST_AID)
          this.firstAid.clear()
          val count = jaFirstAid.length()
          for (i in 0 until count) {
            val itemJso = jaFirstAid.getJSONObject(i)
            val item = SCTopic_FirstAid(itemJso)
            this.firstAid.add(item)
          }
        } catch (e: JSONException) {
          //Ignore
          Log.e(TAG, "SCTopic " + e.message)
        }
      }

      if (topicJso.has(PROP_IMAGES)) {
        try {
          val jaImages = topicJso.getJSONArray(PROP_IMAGES)
          this.images.clear()
          val count = jaImages.length()
          for (i in 0 until count) {
            val itemJso = jaImages.getJSONObject(i)
            val item = SCTopic_Image(itemJso)
            this.images.add(item)
          }
        } catch (e: JSONException) {
          //Ignore
          Log.e(TAG, "SCTopic " + e.message)
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
  //endregion
}
