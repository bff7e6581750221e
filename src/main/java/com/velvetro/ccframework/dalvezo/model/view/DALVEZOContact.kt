/*
 * Holds contact fields, mostly nullable strings, and builds single-string addresses from them.
 * Both builders apply the same order: street lines, then city and state, then zip with zip4 as a
 * fallback, trimmed at the end. They differ only in what follows each street line, a space or a
 * newline.
 */
package com.velvetro.ccframework.dalvezo.model.view

class DALVEZOContact {

    companion object {
        private const val TAG = "DALVEZOContact"
    }

    var middle_name: String? = null
    var last_name: String? = null
    var suffix: String? = null
    var title: String? = null
    var subtitle: String? = null
    var sub_type: String? = null
    var short_title: String? = null
    var ext_id: String? = null
    var ext_id2: String? = null
    var address: String? = null
    var address2: String? = null
    var city: String? = null
    var state: String? = null
    var zip: String? = null
    var zip4: String? = null
    var cust1: String? = null
    var cust2: String? = null
    var cust3: String? = null
    var cust4: String? = null
    var cust5: String? = null
    var cust6: String? = null
    var cust7: String? = null
    var cust8: String? = null
    var tags: String? = null
    var description: String? = null
    var notes: String? = null
    var message: String? = null
    var hours: String? = null
    var mobile_phone: String? = null
    var home_phone: String? = null
    var office_phone: String? = null
    var other_phone: String? = null
    var email: String? = null
    var degree: String? = null
    var salutation: String? = null
    var insurance: String? = null
    var specialties: String? = null
    var office_locations: String? = null
    var address_returns: String? = null
    var longitude: String? = null
    var latitude: String? = null
    var custom_map_url: String? = null
    var custom_map_url2: String? = null
    var image_id = 0
    var image_def: DALVEZOImageDef? = null
    var image2_id = 0
    var image2_def: DALVEZOImageDef? = null
    var url1: String? = null
    var url2: String? = null
    var url3: String? = null
    var image_url: String? = null
    var image_url2: String? = null
    var iid: String? = null
    var type: String? = null


    var active = false
    var first_name: String? = null



    // region custom functionality
    fun buildMapAddress(): String? {
        val builder = StringBuilder()

        address?.also {
            builder.append("$it ")
        }

        address2?.also {
            builder.append("$it ")
        }

        // City and state are joined with a comma only when both exist; otherwise whichever one
        // exists is written alone.
        if (city != null && state != null) {
            builder.append("$city, $state ")

        } else if (city != null) {
            builder.append("$city ")

        } else if (state != null) {
            builder.append("$state ")
        }

        // The Elvis branch runs only when zip is null, so zip4 replaces zip and is never appended
        // after it.
        zip?.apply {
            builder.append(this)
        } ?: zip4?.apply {
            builder.append(this)
        }

        // Trimming removes characters up to and including space at both ends, which drops the
        // trailing separator. With every part null the result is null rather than an empty string.
        return builder.toString().trim { it <= ' ' }.takeIf { it != "" }
    }

    /**
     * For example, address "1 Main St", address2 "Apt 2", city "Springfield", state "IL" and zip
     * "62701" produce "1 Main St\nApt 2\nSpringfield, IL 62701".
     */
    fun buildFormattedMapAddress(): String? {
        val builder = StringBuilder()

        address?.also {
            builder.append("$it\n")
        }

        address2?.also {
            builder.append("$it\n")
        }

        if (city != null && state != null) {
            builder.append("$city, $state ")

        } else if (city != null) {
            builder.append("$city ")

        } else if (state != null) {
            builder.append("$state ")
        }

        zip?.apply {
            builder.append(this)
        } ?: zip4?.apply {
            builder.append(this)
        }

        // When only street lines are set, this trim also removes the final newline.
        return builder.toString().trim { it <= ' ' }.takeIf { it != "" }
    }
    // endregion custom functionality
}
