/*
 * Holds a comma-separated text of integers and builds the Int list from it the first time values
 * is read; later reads return that same list without parsing again.
 */
package app.renbetor.encounter

class CommaIntList {

    private var rawText : String? = null
    var minAge = 0
        private set
    var maxAge = 0
        private set
    var label: String? = null
        private set
    private var parsed = false

    private fun parseValues() {
       try {
           // Empty pieces at the end are dropped, so "3,5," yields ["3","5"].
           val numbers =  rawText?.split(",".toRegex())?.dropLastWhile { it.isEmpty() }
           values.clear()
           // A non-numeric piece throws and stops the loop, and the numbers added before it stay:
           // "4,x,6" leaves [4].
           numbers?.forEach { values.add(it.toInt()) }
       } catch(e:NumberFormatException){
           e.printStackTrace()
       }
    }

    // parsed lazily from rawText on first access
    val values: MutableList<Int> = ArrayList()
        get(){
            if (!parsed){
                // The flag is set before parseValues runs because parseValues reads values itself;
                // set afterwards, the getter would recurse.
                parsed = true
                parseValues()
            }
            return field
        }
}
