package com.velvetro.ccframework.renbetor.data.encounter

import app.selfcare.db.Medication

import app.util2.IdGenerator

import json.JsonableBase

import org.json.JSONObject

/**
 * Medications object
 *
 */
class SCEMedication : JsonableBase {
    companion object{
        const val TAG = "SCEMedication"
    }

    ////////////////////////////////////////////////////////////////////////////
    // Defs
    var id         : String? = null
    var name       : String? = null
    var dosage     : String? = null //10mg
    var strength   : String? = null //10mg
    var frequency  : String? = null
    var rx_number  : String? = null
    var notes      : String? = null

    /**
     * Construct with no fields initialized.
     */
    constructor()

    constructor(jso: JSONObject) {
        fromJSON(jso)
    }

    /**
     * Fills all the fields from Medication table of db
     * @param med Medication
     */
    fun fillFromImport(med: Medication) {
        // Each import gets a freshly generated id rather than anything taken from the database
        // row, so importing the same row twice gives two distinct medications.
        this.id     = IdGenerator.generateSalt()
        this.name   = med.name
        this.dosage = med.dosage
        this.strength = med.strength
        this.frequency = med.frequency
        this.rx_number = med.rxNumber
        this.notes = med.notes
    }

    /**
     * Checks if the the two SCE Medication are exactly the same(field by field).
     *
     * @param m SCEMedication
     * @return true or false based on the match of two SCE Medication
     */
    fun isExactMatch(m: SCEMedication): Boolean{
        // Any null field in m fails the match, even when this side is also null. Notes are not
        // compared, and the comparison ignores case.
        return (m.id != null && m.id.equals(this.id, ignoreCase = true)
            && m.name != null && m.name.equals(this.name, ignoreCase = true)
            && m.dosage != null && m.dosage.equals(this.dosage, ignoreCase = true)
            && m.strength != null && m.strength.equals(this.strength, ignoreCase = true)
            && m.frequency != null && m.frequency.equals(this.frequency, ignoreCase = true)
            && m.rx_number != null && m.rx_number.equals(this.rx_number, ignoreCase = true) )
    }
}
