/*
 * Holds one title entry's id, title, gender, flags, body areas and keywords, filled either from
 * JSON or from explicit values. The JSON path runs fromJSONShallow first and then reads the
 * boolean and list keys itself, so those keys decide the final values.
 */
package com.velvetro.ccframework.renbetor.data.content

import json.JsonableBase
import org.json.JSONObject

class SCTitle(jso: JSONObject) : JsonableBase()
{
  companion object {
    protected const val PROP_SPECIAL_TOPIC = "specialtopic"
    protected const val PROP_PEDIATRIC = "pediatric"
    protected const val PROP_BODY_AREAS = "bodyareas"
    protected const val PROP_KEYWORDS = "keywords"
  }
  
  var id: String? = null
  var title: String? = null
  var gender: String? = null
  var isSpecialtopic: Boolean = false
  var isPediatric: Boolean = false
  var bodyAreas = mutableListOf<String>()
  var keywords = mutableListOf<String>()
  
  init {
    fromJSON(jso)
  }
  
  /**
   * Parses an empty JSONObject first, which sets gender to "B", then overwrites every field. The
   * two lists are stored as the caller's own instances, so later edits through either reference
   * are shared.
   */
  constructor(
    id1: String,
    title1: String,
    gender1: String,
    isSpecialTopic1: Boolean,
    isPediatric1: Boolean,
    bodyAreas1: MutableList<String>,
    keywords1: MutableList<String>
  ) : this(JSONObject())
  {
    this.id = id1
    this.title = title1
    this.gender = gender1
    this.isSpecialtopic = isSpecialTopic1
    this.isPediatric = isPediatric1
    this.bodyAreas = bodyAreas1
    this.keywords = keywords1
  }
  
  
  //region @Override JsonableBase
  override fun fromJSON(jso: JSONObject) {
    try {
      //Copy/migrate available props from JSON.
      fromJSONShallow(jso)
      
      // Gender ends up "B" whenever the JSON gives none, including for the empty object used by
      // the secondary constructor.
      if (this.gender == null)
        this.gender = "B";
      
      //Get non-shallow props.
      if (jso.has(PROP_SPECIAL_TOPIC))
        this.isSpecialtopic = jso.getBoolean(PROP_SPECIAL_TOPIC)
      
      if (jso.has(PROP_PEDIATRIC))
        this.isPediatric = jso.getBoolean(PROP_PEDIATRIC)
              
      if (jso.has(PROP_BODY_AREAS)) {
        val jaAreas = jso.getJSONArray(PROP_BODY_AREAS)
        // The list is cleared only when the key is present. A repeated fromJSON without the key
        // keeps the old list, and one with the key does not duplicate items.
        this.bodyAreas.clear()
        val len = jaAreas.length()
        for (i in 0 until len)
          this.bodyAreas.add(jaAreas.getString(i))
      }
      
      if (jso.has(PROP_KEYWORDS)) {
        val jaKeywords = jso.getJSONArray(PROP_KEYWORDS)
        this.keywords.clear()
        val len = jaKeywords.length()
        for (i in 0 until len)
          this.keywords.add(jaKeywords.getString(i))
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
  //endregion
  
}
