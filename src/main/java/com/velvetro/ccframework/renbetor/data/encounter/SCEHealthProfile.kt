package com.velvetro.ccframework.renbetor.data.encounter

import android.util.Log

import json.JsonableBase

import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.Years

import org.json.JSONArray
import org.json.JSONObject

/**
 * Creates a new SCEHealthProfile.
 *
 * By default, the SCEHealthProfile is not 'self', but user can edit
 * this after creation.
 *
 */
class SCEHealthProfile : JsonableBase {

    ////////////////////////////////////////////////////////////////////////////
    // Constants
    companion object {
        const val TAG = "SCEHealthProfile"
        const val PROP_SELF        = "self"
        const val PROP_COMPLETE    = "complete"
        const val PROP_MEDICATIONS = "medications"
        const val PROP_PROVIDERS   = "providers"
        const val PROP_GENDER      = "gender"
    }

    /**
     * The labels are what toJSON writes and fromJSON matches, so renaming one stops stored
     * profiles from reading back their gender.
     */
    enum class Gender(private val label: String, private val code: Int) {
        MALE("Male", 0),
        FEMALE("Female", 1),
        ANY("Any", 2);

        override fun toString(): String{
            return label
        }
    }
 
    ////////////////////////////////////////////////////////////////////////////
    // Defs
    var id         : String? = null
    var name       : String? = null
    var isSelf     = false
    var isComplete = false
    var birthdate  : String? = null
    var year       = 0
    var month      = 0
    var day        = 0
    var gender     : Gender? = null
    val medications: MutableList<SCEMedication> = ArrayList()
    val providers  : MutableList<SCEProvider> = ArrayList()
    var allergies  : String? = null

    /**
     * Construct with no fields initialized.
     */
    constructor()

    constructor(jso: JSONObject) {
        fromJSON(jso)
    }

    /**
     * Add a medication to this list
     * @param m SCEMedication
     */
    fun addMedication(m: SCEMedication){
        medications.add(m)
    }

    /**
     * Add a provider to this list
     * @param provider SCEProvider
     */
    fun addProvider( provider: SCEProvider){
        // Replace the provider of the same type, or add it if there is none
        if(providers.isNotEmpty()){
            // Only the first provider with the same type is replaced. If every provider is added
            // through here, the list holds at most one provider per type.
            for(i in providers.indices){
                if(providers[i].type == provider.type) {
                    providers[i] = provider
                    return
                }
            }
        }

        providers.add(provider)
    }

    /**
     * Format and set the birthdate.
     */
    fun formatAndSetBirthdate(year: Int, month: Int, day: Int) {
        // Single-digit parts are padded to two digits. For example, year 1990, month 3 and day 7
        // give "1990--03--07".
        var paddedMonth = month.toString()
        var paddedday = day.toString()
        if(paddedMonth.length == 1){
            paddedMonth = "0$month"
        }
        if(paddedday.length == 1){
            paddedday = "0$paddedday"
        }
        birthdate = "$year--$paddedMonth--$paddedday"
        // The raw parts are kept next to the string because the age methods read year, month and
        // day, not birthdate.
        this.year  = year
        this.month = month
        this.day   = day
    }

    /**
     * Construct this object from JSON object.
     *
     * @param jso the source JSONObject
     */
    override fun fromJSON(jso: JSONObject) {
        // Any exception is printed and swallowed. Fields parsed before it keep their new values
        // and the rest keep their old ones.
        try {
            fromJSONShallow(jso)
            if(jso.has(PROP_SELF)){
                isSelf = jso.getBoolean(PROP_SELF)
            }
            if(jso.has(PROP_COMPLETE)) {
                isComplete = jso.getBoolean(PROP_COMPLETE)
            }
            if(jso.has(PROP_MEDICATIONS)){
                val medicationsList = jso.getJSONArray(PROP_MEDICATIONS)
                // The list is cleared only when the key is present, so JSON without medications
                // leaves the current list untouched.
                medications.clear()
                for(i in 0 until medicationsList.length()){
                    medications.add(SCEMedication(medicationsList.getJSONObject(i)))
                }
            }
            if(jso.has(PROP_PROVIDERS)){
                val providerslist = jso.getJSONArray(PROP_PROVIDERS)
                // As with medications, a missing providers key keeps the existing providers.
                providers.clear()
                for(i in 0 until providerslist.length()){
                    providers.add(SCEProvider(providerslist.getJSONObject(i)))
                }
            }
            // Matching is exact and case-sensitive against the enum labels. An unknown value only
            // logs and leaves gender as it was.
            if(jso.has(PROP_GENDER)){
                val genderStr = jso.getString(PROP_GENDER)
                if(genderStr == Gender.MALE.toString()){
                    gender = Gender.MALE
                }else if( genderStr == Gender.FEMALE.toString()){
                    gender = Gender.FEMALE
                }else if(genderStr == Gender.ANY.toString()){
                    gender = Gender.ANY
                }else{
                    Log.e(TAG, "Error setting gender fromJSON(): " + jso.getString(PROP_GENDER))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Get the age of a patient in days.
     * Ex: if a patient is 6 years old, this method will return 2190
     *
     * @return age of a patient in days
     */
    fun getAgeInDays() : Int {
        val age = LocalDate(year, month + 1, day)
        var days = Days.daysBetween(age, LocalDate()).days.toDouble()
        // Days are rounded down to whole years, then months of 30, then weeks. For example, 400
        // becomes 365, 365 becomes 360 (365/365 is not > 1), 45 becomes 30 and 10 becomes 7. Zero
        // or negative becomes 1.
        if(days / 365 > 1) {
            days = Math.floor(days / 365) * 365
        } else if (days / 30 > 1) {
            days = Math.floor(days / 30) * 30
        } else if (days / 7 > 1) {
            days = Math.floor(days / 7) * 7
        } else if( days / 1 <= 0){
            days = 1.0
        }

        return days.toInt()
    }

    /**
     * Get the age of a patient in years
     *
     * @return age of a patient in years
     */
    fun getAgeInYears() : Int {
        val age = LocalDate(year, month + 1, day)
        return Years.yearsBetween(age, LocalDate()).years
    }

    /**
     * Get the medication of this profile
     * @param medId String id of the medication
     * @return SCEMedication with the given id, or null
     */
    fun getMedication(medId: String): SCEMedication?{

        for(i in 0 until medications.size) {
            // The id must match exactly, including case, unlike remove and update, which ignore
            // case.
            if(medications[i].id.equals(medId)) {
                return medications[i]
            }
        }
        Log.e(TAG, "getMedication:: returning null for medication " + medId)
        return null
    }

    /**
     * Get the provider for this profile
     * @param providerType ProviderType type of the provider
     * @return SCEProvider user's provider
     */
    fun getProvider(providerType: SCEProvider.ProviderType): SCEProvider?{

        for(i in 0 until providers.size) {
            if(providers[i].type == providerType) {
                return providers[i]
            }
        }
        Log.e(TAG, "getProvider:: returning null for providerType " + providerType)
        return null
    }

    /**
     * Checks if the two SCEHealthProfile are exactly the same(field by field).
     *
     * @param h SCEHealthProfile
     * @return true or false based on the match of two SCEHealthProfile
     */
    fun isExactMatch(h: SCEHealthProfile): Boolean{
        // A null name or birthdate never matches, even when both sides are null, but a null gender
        // on both sides does match. Id, medications and providers are not compared.
        if(!(h.name?.equals(this.name, ignoreCase = true) ?: false)){
            Log.e(TAG, "h.getName:" + h.name + ", this.getName:" + this.name)
                return false
        }
        else if (!(h.birthdate?.equals(this.birthdate, ignoreCase = true) ?: false)){
            Log.e(TAG, "h.brithdate:" + h.birthdate + ", this.birthdate:" + this.birthdate)
               return false
        }
        else if (!h.gender?.toString().equals( this.gender?.toString(), true)){
            Log.e(TAG, "h.getGender().toString():" + h.gender?.toString() + ", this.getGender().toString():" + this.gender?.toString())
               return false
        }
        else if(h.isSelf != isSelf){
            Log.e(TAG, "h.isSelf:" + h.isSelf + ", this.isSelf:" + this.isSelf)
               return false
        }
        Log.e(TAG,"isExactMatch():: returning true")
        return true
    }

    /**
     * Remove the medication from this list
     * @param m SCEMedication
     */
    fun removeMedication(m: SCEMedication){
        for(i in 0 until medications.size){
            // Only the first medication whose id matches, ignoring case, is removed.
            if(medications[i].id.equals(m.id, ignoreCase = true)){
                medications.removeAt(i)
                return
            }
        }
    }

    /**
     * Remove the provider from this list
     * @param provider SCEProvider
     */
    fun removeProvider(provider: SCEProvider){
        for(i in providers.indices){
            if(providers[i].type == provider.type) {
                providers.removeAt(i)
                return
            }
        }
    }

    /**
     * Get JSON representation of this object.
     *
     * @return JSONObject that represents this object
     */
    override fun toJSON(): JSONObject {
        try {
            val jso = toJSONShallow()
            // Flags and both arrays are always written, with empty arrays for empty lists. Gender
            // is left out when null.
            jso.put(PROP_SELF, isSelf)
            jso.put(PROP_COMPLETE, isComplete)
            val medslist = JSONArray()
            for( medication in medications) {
                medslist.put(medication.toJSON())
            }
            jso.put(PROP_MEDICATIONS, medslist)
            val providerslist = JSONArray()
            for( provider in providers) {
                providerslist.put(provider.toJSON())
            }
            jso.put(PROP_PROVIDERS, providerslist)
            if(gender != null) {
                jso.put(PROP_GENDER, gender?.toString())
            }
            return jso
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // An empty object is returned, not a partial one, if anything above throws.
        return JSONObject()
    }

    /**
     * Update the medication at this list
     * @param m SCEMedication
     */
    fun updateMedication(m: SCEMedication){
        for(i in 0 until medications.size){
            // Nothing is added when no id matches.
            if(medications[i].id.equals(m.id, ignoreCase = true)){
                medications[i] = m
                return
            }
        }
    }
}
