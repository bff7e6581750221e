package app.renbetor

import android.util.Log

import com.velvetro.ccframework.renbetor.scapi.response.AuthResponse
import com.google.gson.Gson

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import data.remote.ApiService as SCAPI2Service

import tb.t_2

import w6.j_2

/**
 * Utility class for querying the content web API for various content
 * and tools.
 */
class SymptomContentProvider() {

    /**
     * This code is passed directly to every SCAPI2Service call, so appLocale and every fetcher
     * stay in step with it.
     */
    private var localeCode: String = "eng-USA"
    var appLocale: SCAPI2Locale = SCAPI2Service.getDALVEZOLocale(localeCode)
    /**
     * Never assigned here, so any fetcher other than AuthorizeTokenFetch throws
     * UninitializedPropertyAccessException when invoked unless this is set first.
     */
    private lateinit var scapI2Service: SCAPI2Service
    private var gson: Gson = Gson()

    /**
     * Updates both fields together so the auth keys and the locale code sent with fetches never
     * diverge. Fetchers already created read the new code on their next invoke because they are
     * inner classes.
     */
    fun setLocale(code: String) {
        localeCode = code
        appLocale = SCAPI2Service.getDALVEZOLocale(localeCode)
    }

    /**
     * Gets an auth token.
     */
    inner class AuthorizeTokenFetch {
        suspend operator fun invoke(): String {
            // The double slash before auth is part of the path as sent.
            val url = URL("https://content.service.example/Services.svc//auth")

            // Create connection and prepare parameters
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            // Needed for a POST body; without it outputStream throws.
            conn.doOutput = true

            // The keys come from the current appLocale, so calling setLocale before invoke changes
            // which key pair is sent. The values are inserted without JSON escaping.
            val postData = """{
                    "grant_type": "key-pair",
                    "public_key": "${appLocale.pub_key}",
                    "private_key": "${appLocale.mac_key}"
                }"""

            // Write the json to the output stream
            val os = conn.outputStream
            // The writer uses the platform default charset and is flushed but never closed;
            // reading responseCode afterwards is what sends the request.
            val out = OutputStreamWriter(os)
            out.write(postData)
            out.flush()

            val responseCode = conn.responseCode
            // Non-200 replies carry their body on errorStream; reading inputStream there would
            // throw, so the body is still read and logged.
            val `is` = if (responseCode == 200)
                conn.inputStream
            else
                conn.errorStream
            val `in` = BufferedReader(
                InputStreamReader(`is`))
            var decodedString: String?
            val responseBody = StringBuilder()
            // readLine strips line breaks, so the collected body is the reply with its lines
            // joined and no separators.
            while (`in`.readLine()  .also { decodedString = it } != null) responseBody.append(decodedString)
            `in`.close()
            conn.disconnect()

            var authResponse: AuthResponse
            if (responseCode == 200) {
                authResponse = gson.fromJson(
                    responseBody.toString(), AuthResponse::class.java)
            }
            else {
                Log.e(TAG, "authorize():: Could not authorize with SCAPI2 at $url, got code $responseCode, response = $responseBody")
                // return dummy
                authResponse = AuthResponse("","")
            }
            // On any non-200 reply this returns an empty string instead of throwing, so callers
            // must treat an empty token as a failed authorization.
            return authResponse.token
        }
    }

    /**
     * Fetches the categories button menu topics.
     */
    inner class CategoryIndexFetch {
        /**
         * Reads localeCode when invoked, not when the fetcher is created.
         */
        suspend operator fun invoke(): t_2<j_2> {
            return scapI2Service.getCategories(localeCode)
        }
    }


    /* ------------------------------------------------------------------------------ */
    /*                                 TOPIC INTERACTIONS                             */
    /* ------------------------------------------------------------------------------ */

    /**
     * Fetches data for a given symptom topic.
     */
    inner class TopicFetch(symptom: String) {
        private val searchTopic: String = symptom
        suspend operator fun invoke(): t_2<j_2> {
            return scapI2Service.getTopic(localeCode, searchTopic)
        }
    }

    /**
     * Fetches the topic table for a given symptom topic.
     */
    inner class TopicTableFetch(symptom: String) {
        private val searchTopic: String = symptom
        suspend operator fun invoke(): t_2<j_2> {
            return scapI2Service.getTopicTable(localeCode, searchTopic)
        }
    }

    /**
     * Fetches data for the advice table.
     */
    inner class ParentAdviceTableFetch {
        suspend operator fun invoke(): t_2<j_2> {
            return scapI2Service.getParentAdviceTable(localeCode)
        }
    }

    /**
     * Fetches data for a special topic.
     */
    inner class SpecialTopicFetch(symptom: String) {
        private val searchTopic: String = symptom
        suspend operator fun invoke(): t_2<j_2> {
            return scapI2Service.getSpecialTopic(localeCode, searchTopic)
        }
    }

    /**
     * Fetches data for special DALVEZO menu options (peds).
     */
    inner class SupplementalDalvezoMenuFetch {
        suspend operator fun invoke(): t_2<j_2> {
            // The second argument picks the audience table; this one and
            // SupplementalDalvezoMenuAdultFetch differ only in peds versus adult.
            return scapI2Service.getSupplementalTable(
                localeCode,"peds")
        }
    }

    /**
     * Fetches data for special DALVEZO menu options (adult).
     */
    inner class SupplementalDalvezoMenuAdultFetch {
        suspend operator fun invoke(): t_2<j_2> {
            return scapI2Service.getSupplementalTable(
                localeCode,"adult")
        }
    }

    /* ------------------------------------------------------------------------------ */
    /*                              CATEGORY INTERACTIONS                             */
    /* ------------------------------------------------------------------------------ */

    /**
     * Fetches body area data for loading into the assets.
     */
    inner class BodyAreasAssetsFetch {
        suspend operator fun invoke(): t_2<j_2> {
            return scapI2Service.getBodyAreaList(localeCode)
        }
    }

    /**
     * Fetches the body areas list.
     */
    inner class BodyAreasResultFetch {
        suspend operator fun invoke(): t_2<j_2> {
            return scapI2Service.getBodyAreas(localeCode)
        }
    }

    /* ------------------------------------------------------------------------------ */
    /*                                  DOSAGE INTERACTIONS                           */
    /* ------------------------------------------------------------------------------ */

    /**
     * Fetches data for a medication.
     */
    inner class DosageResponseFetch(dosage: String) {
        private val searchDosage: String = dosage
        suspend operator fun invoke(): t_2<j_2> {
            return scapI2Service.getDosage(
                localeCode, searchDosage)
        }
    }

    /**
     * Fetches topic table data for the peds dosages.
     */
    inner class DosagesPedsFetch {
        suspend operator fun invoke(): t_2<j_2> {
            // Same call as DosagesAdultFetch except for the peds audience argument.
            return scapI2Service.getDosageTable(
                localeCode,"peds")
        }
    }

    /**
     * Fetches topic table data for the adult dosages.
     */
    inner class DosagesAdultFetch {
        suspend operator fun invoke(): t_2<j_2> {
            return scapI2Service.getDosageTable(
                localeCode,"adult")
        }
    }

    companion object {
        private const val TAG = "SCContentProvider"
    }
}
