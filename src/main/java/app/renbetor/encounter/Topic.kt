/*
 * An immutable id, title and type for one viewed topic.
 */
package app.renbetor.encounter

class Topic(
        val id: String,
        val title: String,
        val type: String
) {

    companion object {

    }
}
