package app.selfcare.db

/**
 * Model class representing a medication of a person.
 */
class Medication {
    /**
     * Stays -1 until it is read from a row.
     */
    var id: Long = -1  // Auto-incrementing primary key

    /**
     * The default of -1 matches the "no person" value that findByPersonId skips.
     */
    var personId: Long = -1  // Id of the owning Person

    var name: String = ""  // Name of the drug

    var dosage: String? = null  // Dosage of the drug

    var strength: String? = null  // Strength of the drug

    var frequency: String? = null  // How often the medication is taken

    var rxNumber: String? = null  // Prescription number

    var pharmacy: String? = null  // Stored in the medpharmaph column

    var notes: String? = null  // Free-form notes

    override fun toString(): String = name
}
