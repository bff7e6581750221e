package app.util2

import java.util.Random

object IdGenerator {

    fun generateSalt(): String {

        val allowedChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"

        val builder = StringBuilder()

        val r = Random()

        while (builder.length < 10) { // length of the random string.
            // nextFloat returns a value below 1, so the index always stays within 0..35.
            val index = (r.nextFloat() * allowedChars.length).toInt()
            builder.append(allowedChars[index])
        }

        val generatedString = builder.toString()

        return generatedString
    }

    /*
     * Returns an integer comparison of the strings in major.minor format.
     * Returns a negative integer, 0, or a positive integer as this is less than, equal to, or greater than the provided value.
     */
    fun compareVersions(
        str1: String,
        str2: String
    ): Int {

        // Trailing empty parts from a final dot are dropped, so "1.2." splits like "1.2".
        val myVersionParts = str1.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val theirVersionParts = str2.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        var i = 0

        while (i < myVersionParts.size && i < theirVersionParts.size && myVersionParts[i] == theirVersionParts[i]) {
            i++
        }

        val result =
            if (i < myVersionParts.size && i < theirVersionParts.size) {

                // Parts compare as integers, so "1.10" ranks above "1.9"; a non-numeric part
                // throws NumberFormatException.
                Integer.signum(Integer.valueOf(myVersionParts[i]).compareTo(Integer.valueOf(theirVersionParts[i])))
            }
            else {

                // All shared parts match here, so the longer string ranks higher: "1.2.0" beats
                // "1.2".
                Integer.signum(myVersionParts.size - theirVersionParts.size)
            }

        return result
    }

}
