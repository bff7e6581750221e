package app.selfcare.db

/**
 * Model class representing a person.
 */
class Person {
    var id: Long = 0  // Unique id
    var name: String = ""  // Name of the person
    override fun toString(): String = name
}
