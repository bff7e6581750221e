/*
 * Describes one symptom as plain properties, with list markup in details turned into bullet text
 * on each read and an age bucket derived from age.
 */
package app.renbetor.encounter

import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile

class Symptom {
    var id: String? =null
    var name: String? =null
    /**
     * The stored text keeps the original markup, and every read of details runs stripHtml on it
     * again.
     */
    var details = ""
        get() = stripHtml(field)
    var code:String? = null
    var severity: String? = null
    var gender: SCEHealthProfile.Gender? = null
    var minAge: Int? = null
    var maxAge: Int? = null
    var sortOrder = 0
    var category: String? = null
    var summary: String? =null
    var age = 0
    var emergency = false
    var note: String? = null

    // maps the age to an age-category code
    val ageCategory: Int
        get() {
            // Worked cases: age 85 or more gives 70, 30 gives 71, and 18 or 0 gives 72.
            if (age >= 85){
                return 70
            }
            else if (age >= 19 ){
                return 71
            }else {
                return 72
            }

        }

    /**
     * Each <li> becomes a line break, indentation and a bullet, and </li>, <ul> and </ul> are
     * removed. Any other tags are left as they are.
     */
    private fun stripHtml(htmlText : String): String {
        return htmlText
            .replace("<li>".toRegex(),"\n<br>&nbsp;&nbsp;&nbsp;&nbsp;\u2022 ")
            .replace("</li>".toRegex(),"")
            .replace("<ul>".toRegex(),"")
            .replace("</ul>".toRegex(),"")
    }

    companion object {

    }
}
