package com.velvetro.ccframework.renbetor.data.content

import app.renbetor.SymptomContentProvider
import json.JsonableBase
import org.json.JSONObject
import java.util.Locale
import java.util.Stack

class SCTopic_Advice(
  jso: JSONObject,
  val isPeds: Boolean,
  val cp: SymptomContentProvider
) : JsonableBase() {
  var title: String? = null
  var text: String? = null
  var footer: String? = null
  
  init {
    fromJSON(jso)
  }
  
  fun getAdjustedText() : String {
    val dosages = cp.getDosages(this.isPeds)
    var adjText = this.text ?: ""

    if (dosages != null)
      for (dosageMed in dosages) {
        if (dosageMed.nameGeneric.isNotEmpty()) {
          adjText = dosageMed.nameGeneric.toRegex()
            .replace(
              adjText,
              "<a href=" + '"' + "dosage://" + dosageMed.nameGeneric + '"' + ">" + dosageMed.nameGeneric +
                  "</a>")
          // Catches lowercase mentions, for example "ibuprofén" when the generic name is
          // "Ibuprofén"; the link target keeps the original case. A name that is lowercase
          // already was linked above.
          var generic = dosageMed.nameGeneric.lowercase(Locale.getDefault())
          if (generic != dosageMed.nameGeneric)
            adjText = generic.toRegex().replace(adjText,
              "<a href=" + '"' + "dosage://" + dosageMed.nameGeneric + '"' + ">" + generic + "</a>")
        }
        val nameBrandList = dosageMed.nameBrandList
        if (nameBrandList != null) {
          for (i in nameBrandList.indices) {
            adjText = nameBrandList[i].toRegex().replace(adjText,
              "<a href=" + '"' + "dosage://" + dosageMed.nameGeneric + '"' + ">" +
                  nameBrandList[i] + "</a>")
          }
        }
      }
    return adjText
  }
  
  
  private inner class HtmlTag {
    var selfClosing = false
    var startIndex = -1
    var endIndex = -1
    var name: String = ""
  }


  private fun addTabs(sb: StringBuilder, tabs: Int) {
    for (i in 0 until tabs)
      sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
  }
  
  /**
   * Returns a tag with startIndex -1 when no "<" with a ">" after it remains, which ends the loop
   * in getAdviceEmail. The name is the lowercased tag name without attributes. Closing tags are
   * flagged as selfClosing.
   */
  private fun getNextTag(src: String, startIndex: Int): HtmlTag {
    val tag = HtmlTag()
    tag.startIndex = src.indexOf("<", startIndex)
    if (tag.startIndex > -1) {
      tag.endIndex = src.indexOf(">", tag.startIndex)
      if (tag.endIndex > tag.startIndex) {
        tag.name = src.substring(tag.startIndex + 1, tag.endIndex).substringBefore(' ').lowercase(Locale.getDefault())
        
        if (tag.name.startsWith("/"))
          tag.selfClosing = true
      } else
        tag.startIndex = -1
    }
    return tag
  }
  
  /**
   * Flattens list markup for email: ol items become numbered lines, ul items bullet lines,
   * indented five spaces per nesting level; other tags are re-emitted as written. Text after the
   * last tag is appended as it is.
   */
  fun getAdviceEmail() : String {
    val text: String? = this.text
    val sb = StringBuilder(if (text != null) text.length else 64)

    var tag = HtmlTag()
    tag.startIndex = 0
    val tags: Stack<HtmlTag> = Stack()

    var lastPos = 0
    var nestLevel = 0

    var tagNum = 0
    while (tag.startIndex >= 0) {
      tag = getNextTag(text ?: "", lastPos)
      
      if (tag.startIndex >= 0) {
        val s = text?.substring(lastPos, tag.startIndex)
        sb.append(s)
        
        if ("ol" == tag.name) {
          ++nestLevel
          sb.append("<br>")
          tags.push(tag)
          // Numbering restarts at 1 on each ol and is not restored when an inner list closes.
          tagNum = 1
        } else if ("li" == tag.name) {
          // An li outside any ol or ul makes peek throw on the empty stack.
          if ("ol" == tags.peek().name) {
            addTabs(sb, nestLevel)
            sb.append("<br>").append(tagNum).append(".&nbsp;&nbsp")
            ++tagNum
          } else {
            sb.append("<br>")
            addTabs(sb, nestLevel)
            sb.append("&bull;&nbsp;&nbsp;")
          }
        } else if ("ul" == tag.name) {
          ++nestLevel
          tags.push(tag)
        } else if ("/li" == tag.name) {
          //Closing list items add nothing.
        } else if ("/ul" == tag.name || "/ol" == tag.name) {
          tags.pop()
          --nestLevel
        } else {
          sb.append(text?.substring(tag.startIndex, tag.endIndex + 1))
        }
        lastPos = tag.endIndex + 1
      }
    }
    text?.let { sb.append(it.substring(lastPos)) }
    return sb.toString()
  }


  //region @Override JsonableBase
  override fun fromJSON(jso: JSONObject) {
    try {
      //Copy/migrate available props from JSON.
      fromJSONShallow(jso)
      
      //Normalize the spelling of ibuprofen.
      this.text = this.text?.replace("Ibuprofeno", "Ibuprofén")
      // Applied after the shallow copy so the normalized text replaces the raw value.
      this.text = this.text?.replace("ibuprofeno", "ibuprofén")
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
  //endregion
}
