/*
 * Fetches symptom topics, topic tables, dosages, first-aid, parent-advice, supplemental menus and
 * images from a remote content service, and keeps the results in in-memory cache fields, with
 * body-area JSON and image bytes also written under filesDir. Construction starts a background
 * coroutine that authorizes and then prefetches body areas, the category index and both dosage
 * tables. Every network-facing method calls refreshAuth first. It re-authorizes when the token is
 * old and then polls the authorized flag until the authorize callback has rebuilt retrofit and
 * scapi2Service. Each liveData property fills a null or empty cache field the first time it is
 * collected and emits that field, so later collections reuse it. The inner Fetch classes are
 * invocable wrappers that each pass localeCode to one ApiService method.
 */
package app.renbetor

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.ImageView
import androidx.collection.LruCache
import androidx.lifecycle.liveData
import app.host2.CCHostActivity
import com.pelrolin.myach.R.string as StringIds
import app.util.AssetUtil
import com.velvetro.acframework.ACEnvironment
import app.adapter.ListItem
import com.velvetro.ccframework.dalvezo.model.data.AppLocale
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOElement
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOIconDef
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOMenu
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOSection
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOValue
import com.velvetro.ccframework.renbetor.data.content.SCBodyAreaList
import com.velvetro.ccframework.renbetor.data.content.SCDosage
import com.velvetro.ccframework.renbetor.data.content.SCFirstAid
import com.velvetro.ccframework.renbetor.data.content.SCImage
import com.velvetro.ccframework.renbetor.data.content.SCPAMTitle
import com.velvetro.ccframework.renbetor.data.content.SCPAMTopic
import com.velvetro.ccframework.renbetor.data.content.SCSpecialTopic
import com.velvetro.ccframework.renbetor.data.content.SCSupplemental
import com.velvetro.ccframework.renbetor.data.content.SCTitle
import com.velvetro.ccframework.renbetor.data.content.SCTopic
import com.velvetro.ccframework.renbetor.data.content.SelectableItemList
import com.velvetro.ccframework.renbetor.scapi.response.AuthResponse
import com.velvetro.ccframework.renbetor.scapi.response.FirstAidTableResponse
import com.velvetro.ccframework.renbetor.scapi.response.Title
import com.velvetro.ccframework.renbetor.scapi.response.TopicTableResponse
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import data.remote.BaseRepository
import data.remote.ApiService
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import app.util2.Result
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Utility class for querying the content web API for various content
 * and tools.
 */
class SymptomContentProvider(workingLocale: AppLocale, private val host: CCHostActivity) : BaseRepository() {

    companion object {
        /**
         * Log tag used by most calls in this class; getTopicTable logs under the same text written
         * out literally.
         */
        private const val TAG = "SCContentProvider"
    }

    /**
     * Source of pub_key and mac_key for authorization, of dalvezo_locale for asset lookups and
     * localeCode, and of the image request key.
     */
    val appLocale = workingLocale

    /**
     * This code is passed directly to every SCAPI2Service call.
     */
    internal var localeCode: String = "en-US"
    /**
     * Holds the token from the most recent authorize callback.
     */
    private var authToken: String? = null
    /**
     * Epoch milliseconds of the last authorization start. It begins at 0, so until init or
     * refreshAuth sets it, elapsed time reads as the full current clock and is far past the
     * refresh limit.
     */
    private var tokenTimestamp: Long = 0
    /**
     * False from the start of an authorization until its callback has assigned scapi2Service.
     * refreshAuth and init poll it every 100 ms.
     */
    private var authorized = false
    private var cacheTimestamp: Long = appLocale.timestamp
    /**
     * Assigned only inside the authorize callback. Touching scapi2Service before the first
     * callback throws UninitializedPropertyAccessException, which is why the public entry points
     * go through refreshAuth first.
     */
    private lateinit var retrofit: Retrofit
    internal lateinit var scapi2Service: ApiService

    /**
     * Runs when first observed. It loads the peds table only if pedTopicTable is still null, logs
     * each title's age range, and emits. getTopicTable never returns null, so the let always
     * emits, possibly an empty table.
     */
    val pedTopicTableAsync = liveData<TopicTableResponse> {
        if(pedTopicTable == null) {
            pedTopicTable = getTopicTable("peds")
            pedTopicTable!!.titles.forEach {
                Log.w(TAG, "id = " + it.id + ", min = " + it.minAgeInDays + ", max = " + it.maxAgeInDays)
            }
        }
        pedTopicTable?.let {
            emit(it)
        }
    }

    /**
     * Same flow as pedTopicTableAsync, but for the adult table held in adultTopicTable.
     */
    val adultTopicTableAsync = liveData<TopicTableResponse> {
        if(adultTopicTable == null) {
            adultTopicTable = getTopicTable("adult")
            adultTopicTable!!.titles.forEach {
                Log.w(TAG, "id = " + it.id + ", min = " + it.minAgeInDays + ", max = " + it.maxAgeInDays)
            }
        }
        adultTopicTable?.let {
            emit(it)
        }
    }

    /**
     * The init prefetch usually fills bodyAreaList already, so this normally emits without a
     * network call. It fetches only when collected before the prefetch has finished.
     */
    val catIndexAsync = liveData<SelectableItemList> {
        if(bodyAreaList == null) {
            bodyAreaList = getCategoryIndex()
        }
        bodyAreaList?.let {
            emit(it)
        }
    }

    /**
     * Fetches once into firstAidTable. A failed fetch stores an empty table, which is not null, so
     * a failure is not retried on a later collection.
     */
    val faTableAsync = liveData<FirstAidTableResponse> {
        if(firstAidTable == null) {
            firstAidTable = getFirstAidTable()
        }
        firstAidTable?.let {
            emit(it)
        }
    }

    /**
     * Chooses the table by comparing the group exactly with "peds". Any other string, "adult" or
     * otherwise, reads the adult table. Each Title is converted with toSCTitle, keeping the
     * table's order.
     */
    private suspend fun getTitles(group: String) : MutableList<SCTitle> {
        val list = mutableListOf<SCTitle>()
        val titleResponse: List<Title>
        if(group == "peds") {
            if(pedTopicTable == null) {
                pedTopicTable = getTopicTable("peds")
                titleResponse = pedTopicTable!!.titles
            } else {
                titleResponse = pedTopicTable!!.titles
            }
        } else {
            if(adultTopicTable == null) {
                // The peds branch asks for "peds", while this branch and adultTopicTableAsync
                // both ask for "adult". Whichever runs first fills adultTopicTable.
                adultTopicTable = getTopicTable("adult")
                titleResponse = adultTopicTable!!.titles
            } else {
                titleResponse = adultTopicTable!!.titles
            }
        }
        titleResponse.forEach {
            list.add(
                toSCTitle(it)
            )
        }
        return list
    }

    /**
     * Never returns null. Any non-success Result becomes a TopicTableResponse with an empty titles
     * list, so callers that use !! and forEach simply see no titles.
     */
    private suspend fun getTopicTable(topicType: String) : TopicTableResponse {

        refreshAuth()

        // TopicTableFetch(topicType) builds the wrapper and the trailing () calls its invoke
        // operator.
        val result = safeApiCall { TopicTableFetch(topicType)() }

        val data = if(result is Result.Success) {
            gson.fromJson(result.data, TopicTableResponse::class.java)
        } else {
            Log.d("SCContentProvider", "failed to get topic table: result.data = " + result.data + ", result.message = " + result.message)
            TopicTableResponse(listOf())
        }
        return data
    }

    /**
     * Caches at two levels. adultTitles holds the converted SCTitle list and adultTitleRows the
     * list rows built from it. An empty result leaves both empty, so the next collection fetches
     * again.
     */
    val adultTitleRowsAsync = liveData<List<ListItem>> {
        if(adultTitleRows.isEmpty() == false) {
            emit(adultTitleRows)
            return@liveData
        }
        if(adultTitles.isEmpty()) {
            adultTitles = getTitles("adult")
        }
        // toTitleRows returns the list it built whenever its argument is non-null, which it always
        // is here, so the cast to MutableList holds.
        adultTitleRows = toTitleRows(adultTitles) as MutableList<ListItem>
        emit(adultTitleRows)
    }

    /**
     * Peds version of adultTitleRowsAsync, using pedTitles and pedTitleRows.
     */
    val pedTitleRowsAsync = liveData<List<ListItem>> {
        if(pedTitleRows.isEmpty() == false) {
            emit(pedTitleRows)
            return@liveData
        }
        if(pedTitles.isEmpty()) {
            pedTitles = getTitles("peds")
        }
        pedTitleRows = toTitleRows(pedTitles) as MutableList<ListItem>
        emit(pedTitleRows)
    }

    /**
     * Writes the JSON to filesDir/sc/<localeCode>/<fileName>, overwriting any earlier copy. It
     * returns true on success. Any exception is logged and gives false, so callers are never
     * thrown at.
     */
    private fun saveJsonToFile(context: Context, json: JsonElement, fileName: String) : Boolean {
        try {
            val pathRoot = File(context.filesDir, "sc")
            // A plain file sitting at the sc path is deleted so mkdirs can create the directory in
            // its place.
            if(pathRoot.exists() == false || pathRoot.isDirectory == false) {
                pathRoot.delete()
                pathRoot.mkdirs()
            }
            val pathLocale = File(pathRoot, localeCode)
            if(pathLocale.exists() == false || pathRoot.isDirectory == false) {
                pathLocale.delete()
                pathLocale.mkdirs()
            }
            val file = File(pathLocale, fileName)
            // Gson re-serializes the element, so the saved text is Gson's compact form rather than
            // the server's original bytes.
            val jsonstr = gson.toJson(json)
            val stream = FileOutputStream(file)
            val osw = OutputStreamWriter(stream)
            osw.write(jsonstr)
            // Closing the writer also flushes and closes the underlying FileOutputStream.
            osw.close()
            Log.i(TAG, "Saved $fileName to file at $file")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error saving $fileName to file: ${e.message}")
            e.printStackTrace()
        }
        return false
    }

    /**
     * Builds one ListItem per title, with its keywords and the SCTitle attached as data. A null id
     * becomes 0. A non-numeric id makes toInt throw NumberFormatException, which stops the whole
     * conversion.
     */
    private fun toTitleRows(titles: List<SCTitle>?) : List <ListItem> {
        if(titles == null) {
            return listOf()
        }
        val rows = mutableListOf<ListItem>()
        for(title in titles) {
            val topic = ListItem(title.title ?: "", (title.id ?: "0").toInt())
            for(k in title.keywords) {
                topic.addKeyword(k)
            }
            topic.setData(title)
            rows.add(topic)
        }
        return rows
    }

    /**
     * Missing data gives an empty JsonArray and so an empty list. The Gson array goes through its
     * string form because SelectableItemList is built from an org.json JSONArray. asJsonArray
     * throws IllegalStateException if the data is not an array.
     */
    private suspend fun getCategoryIndex() : SelectableItemList {

        refreshAuth()

        val result = safeApiCall { CategoryIndexFetch()() }

        val incomingJson: JsonArray = result.data?.asJsonArray ?: JsonArray()

        Log.d(TAG, "**************" + incomingJson)

        val resultJSONArray = JSONArray(incomingJson.toString())
        return SelectableItemList(resultJSONArray)
    }

    /**
     * The cache is searched by id before any fetch, but refreshAuth still runs first on every
     * call. When the data is null its text is "null", which JSONObject rejects with a
     * JSONException that reaches the caller.
     */
    suspend fun getDosage(id: String) : SCDosage {
        refreshAuth()
        var dosage = dosageCache.find { it.id == id }
        if(dosage == null) {
            val result = safeApiCall { DosageResponseFetch(id)() }
            dosage = SCDosage(JSONObject(result.data.toString()))
            dosageCache.add(dosage)
        }
        return dosage
    }

    /**
     * Reads only the lists already filled by fillDosages, so it returns null before the prefetch
     * finishes. The label must equal "Child" exactly to pick peds, and the generic name match is
     * case-sensitive.
     */
    suspend fun findDosageByName(name: String, ageGroupLabel: String) : SCDosage? {
        val dosageList = if(ageGroupLabel == "Child") pedDosages else adultDosages
        return dosageList.find { it.nameGeneric == name }
    }

    /**
     * Refetches the chosen dosage table on every call through fillDosages before building rows
     * from it.
     */
    suspend fun getDosageRows(isPeds: Boolean) : List <ListItem> {

        val dosageList =  when(isPeds) {
            false -> {
                fillDosages(false)
                adultDosages
            }
            true -> {
                fillDosages(true)
                pedDosages
            }
        }

        val rows = mutableListOf<ListItem>()

        dosageList.forEach { dosage ->
            dosage.title?.let {
                // pseudoephedrine entries are left out of the rows
                if(it.equals("pseudoephedrine", ignoreCase = true)) {
                    return@forEach
                }
            }
            // A null dosage id becomes 0. A non-numeric id throws NumberFormatException out of
            // this method.
            val listItem = ListItem(dosage.title ?: "", (dosage.id ?: "0").toInt())
            listItem.setData(dosage)
            // Dosages with order 0 or 1 are inserted at that index so they sort to the top. Any
            // other order is appended in list order. An order past the current row count is
            // capped to the end of the rows, and a negative order throws.
            if(dosage.order < 2) {
                // Worked example with orders 3, 1, 0, 5 in list order. 3 is appended [A]. 1 is
                // inserted at min(1, 1) = 1, giving [A, B]. 0 goes to index 0, giving [C, A, B]. 5
                // is appended, giving [C, A, B, D].
                rows.add(dosage.order.coerceAtMost(rows.size), listItem)
            } else {
                rows.add(listItem)
            }
        }
        return rows
    }

    /**
     * Keeps titles that have a body area containing bodyArea as a case-insensitive substring, then
     * applies the gender rule. A title is added once for each of its areas that matches, so the
     * areas "Head" and "Forehead" with bodyArea "head" give two rows for one title.
     */
    fun filterTitleRows(src: List<Title>, bodyArea: String, gender: String) : List<ListItem> {

        // The capacity is only a sizing hint. The list still grows past half the source size if
        // more titles match.
        val filtered = ArrayList<ListItem>(src.size / 2)

        for(i in src.indices) {

            for(area in src[i].bodyareas) {

                val matched = area.lowercase().contains(bodyArea.lowercase())

                if(matched) {

                    // Gender "A" turns the gender filter off. Otherwise a title with a null gender
                    // or gender "B" is kept, and any other title gender must equal the requested
                    // one. For request "M", titles "F" are skipped while "M", "B" and null are
                    // kept.
                    if(!"A".equals(gender, ignoreCase = true)) {
                        if(src[i].gender != null && !src[i].gender.equals("B", ignoreCase = true)) {
                            if(src[i].gender != null && !src[i].gender.equals(gender, ignoreCase = true)) {
                                continue
                            }
                        }
                    }

                    // The row id comes from the title id, with null read as 0, and the Title
                    // itself is attached as data.
                    val topic = ListItem(src[i].title ?: "", (src[i].id ?: "0").toInt())
                    topic.setData(src[i])
                    filtered.add(topic)
                }
            }
        }
        return filtered
    }

    /**
     * The init prefetch fills pedDosages but not pedDosageRows. The first collection therefore
     * goes through getDosageRows, which fetches the table again.
     */
    val pedDosageRowsAsync = liveData<List<ListItem>> {
        if(pedDosageRows.isEmpty() == false) {
            emit(pedDosageRows)
            return@liveData
        }
        if (pedDosageRows.isEmpty()) {
            pedDosageRows = getDosageRows(true).toMutableList()
        }
        emit(pedDosageRows)
    }

    /**
     * Adult counterpart of pedDosageRowsAsync, using adultDosageRows.
     */
    val adultDosageRowsAsync = liveData<List<ListItem>> {
        if(adultDosageRows.isEmpty() == false) {
            emit(adultDosageRows)
            return@liveData
        }
        if (adultDosageRows.isEmpty()) {
            adultDosageRows = getDosageRows(false).toMutableList()
        }
        emit(adultDosageRows)
    }

    /**
     * Returns the field's own list. fillDosages clears and refills it in place, so the returned
     * list shows later refreshes and is empty until the first fill.
     */
    fun getDosages(isPeds: Boolean) : List<SCDosage> {
        return if(isPeds) pedDosages else adultDosages
    }


    /**
     * Like getTopicTable, a failed call gives an empty table rather than null, and the error is
     * logged with the Result message.
     */
    private suspend fun getFirstAidTable() : FirstAidTableResponse {

        refreshAuth()

        val result =  safeApiCall { firstAidTableFetch() }

        val firstAidList = if(result is Result.Success) {
            gson.fromJson(result.data, FirstAidTableResponse::class.java)
        } else {
            Log.e(TAG, "error getting first aid table, setting list to empty: " + result.message)
            FirstAidTableResponse(listOf())
        }

        return firstAidList
    }

    /**
     * Runs the two body-area fetches one after the other. Each success is saved under its own name
     * in the current locale folder, and a failure of the first does not stop the second. Failures
     * are silent apart from any logging inside safeApiCall.
     */
    private suspend fun loadBodyAreasIntoAssets() {

        refreshAuth()

        val bodyAreasResult = safeApiCall { BodyAreasResultFetch()() }

        if(bodyAreasResult is Result.Success) {
            saveJsonToFile(host.applicationContext, bodyAreasResult.data!!, "bodyarea.json")
        }

        val bodyAreasAssetsResult = safeApiCall { BodyAreasAssetsFetch()() }

        if(bodyAreasAssetsResult is Result.Success) {
            saveJsonToFile(host.applicationContext, bodyAreasAssetsResult.data!!, "bodyarea1.json")
        }

    }

    /**
     * Builds from the bodyarea1.json text found by readLocalFileContents. It returns null when the
     * text is missing, is not a JSON object, or throws JSONException while parsing.
     */
    fun buildBodyAreas(peds: Boolean): SelectableItemList? {

        // This local shadows the bodyAreaList field. It holds an SCBodyAreaList, and the
        // SelectableItemList field is left untouched.
        var bodyAreaList: SCBodyAreaList? = null

        try {
            readJsonObject("bodyarea1.json")?.let {
                bodyAreaList = SCBodyAreaList(it)
            }
        } catch(e: JSONException) {
            e.printStackTrace()
        }

        return if(bodyAreaList != null) {
            SelectableItemList(peds, bodyAreaList!!)
        } else null

    }

    /**
     * Returns the raw bodyarea1.json text without parsing, or null when it cannot be read.
     */
    fun getBodyAreaJson(): String? {
        return try {
            readLocalFileContents("bodyarea1.json")
        } catch(e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Public and shared. pedTopicTableAsync and getTitles both fill it the first time they find it
     * null.
     */
    var pedTopicTable: TopicTableResponse? = null
    var adultTopicTable: TopicTableResponse? = null
    /**
     * Whole parent-advice table, loaded lazily by getPamTitles. It stays null after a failed
     * fetch, so the next getPamTitles call tries again.
     */
    private var parentAdvice: JSONObject? = null
    private var firstAidTable: FirstAidTableResponse? = null
    /**
     * Filled by the init prefetch and read by catIndexAsync.
     */
    private var bodyAreaList: SelectableItemList? = null


    /**
     * The callback builds a fresh OkHttp client and Retrofit instance for each token. It reads the
     * base URL from ac_env.json and sets authorized only after scapi2Service has been assigned, so
     * pollers never see true before the new service exists.
     */
    private suspend fun authorize() {
        authorize { token ->
            tokenTimestamp = System.currentTimeMillis()
            // The interceptor captures this token, so requests keep sending it until the next
            // authorization replaces the whole client.
            val client = OkHttpClient.Builder().addInterceptor { chain ->
                val newRequest = chain.request().newBuilder().addHeader("Authorization", "Bearer $token").build()
                Log.d(TAG, "just added header to request")
                chain.proceed(newRequest)
            }.build()
            val env = ACEnvironment()
            env.load(host.applicationContext, "ac_env.json")
            val scapi2Url = env.scapi2Url
            retrofit = Retrofit.Builder().baseUrl(scapi2Url).addConverterFactory(GsonConverterFactory.create()).client(client).build()
            scapi2Service = retrofit.create(ApiService::class.java)
            authorized = true
        }
    }

    /**
     * Launches the token fetch and returns at once without waiting for it. The token request runs
     * on the IO dispatcher, and the callback then runs on the main thread. Callers learn that it
     * has finished only through the authorized flag.
     */
    private suspend fun authorize(callback: (token: String) -> Unit) {

        CoroutineScope(Dispatchers.Main).launch {
            val token = withContext(Dispatchers.IO) {
                // AuthorizeTokenFetch returns a plain String, so it is wrapped in Response.success
                // to fit safeApiCall. The token is the string form of the Result data.
                safeApiCall { Response.success(AuthorizeTokenFetch()()) }.data.toString()
            }
            Log.d(TAG, "just finished authing")
            authToken = token
            callback.invoke(token)
        }

    }

    /**
     * Re-authorizes once the token is older than 290000 ms, which is 4 minutes 50 seconds. Then it
     * waits until the authorize callback has built the new service. Without the wait, calls made right after would go out through
     * the old Retrofit client.
     */
    private suspend fun refreshAuth() {
        val elapsed = System.currentTimeMillis() - tokenTimestamp
        val elapsedLimit: Long = 290000
        // Example: with tokenTimestamp at 1,000,000, a call at 1,295,000 gives 295,000 ms elapsed,
        // which is over 290,000 and re-authorizes. A call at 1,200,000 gives 200,000 ms and goes
        // straight to the wait.
        if(elapsed > elapsedLimit) {
            // Cleared first so the loop below waits for the new callback instead of passing on the
            // old token's flag.
            authorized = false
            authorize()
            // The timestamp is set here as well as in the callback. Calls arriving while the fetch
            // is still running see a fresh timestamp, skip re-authorizing and wait for the service.
            tokenTimestamp = System.currentTimeMillis()
            Log.d(TAG, "re-authorizing, time = ${tokenTimestamp}")
        }
        // wait until the authorize callback has built the new service, also for an authorization
        // already under way
        while (!authorized) {
            delay(100)
        }
    }

    /**
     * Delegates to AssetUtil with the "sc" folder and the locale's dalvezo_locale.
     */
    private fun readLocalFileContents(fileName: String) : String? {
        val text: String? = AssetUtil.loadTextWithLang(host, "sc", fileName, appLocale.dalvezo_locale ?: "")
        return text
    }

    /**
     * Returns null when no text is found or when the top-level value is not an object, such as an
     * array. Malformed JSON makes JSONTokener throw JSONException, which this method passes on.
     */
    private fun readJsonObject(filename: String): JSONObject? {
        val jsonString = readLocalFileContents(filename)
        if(jsonString == null) {
            Log.e(TAG, "getJSONObject($filename): getFileContents returned a null value")
            return null
        }
        val obj = JSONTokener(jsonString).nextValue()
        return if(obj is JSONObject) {
            obj
        } else null
    }

    /**
     * Any failure, including null data that parses as the text "null", is caught and gives null.
     */
    private suspend fun getParentAdviceTable() : JSONObject? {
        refreshAuth()
        val result = safeApiCall { ParentAdviceTableFetch()() }
        return try {
            JSONObject(result.data.toString())
        } catch(e: Exception) {
            Log.e(TAG, "scapi2Service.getParentAdviceTable returned null data")
            null
        }
    }

    /**
     * Parses the cached table's "titles" array into SCPAMTitle objects and sorts them by their
     * natural ordering. A JSON error part-way is caught and logged, so the titles added before it
     * come back unsorted.
     */
    private suspend fun getPamTitles() : MutableList<SCPAMTitle> {
        val pamTitles = mutableListOf<SCPAMTitle>()
        if(parentAdvice == null) {
            parentAdvice = getParentAdviceTable()
        }
        try {
            parentAdvice?.getJSONArray("titles")?.let { titles ->
                var length = titles.length()
                // With a length of 0 the range 0..-1 is empty and the loop body never runs.
                for (i in 0 ..length - 1) {
                    val titleObj = titles.getJSONObject(i)
                    pamTitles.add(SCPAMTitle(titleObj))
                }
                pamTitles.sort()
            }
        } catch (e: Exception) {
            Log.e(TAG, "fillPamTitles(): " + e.message)
        }
        return pamTitles
    }

    /**
     * Cache of fetched topics searched by id in getTopic. This class only appends to it.
     */
    val topics = mutableListOf<SCTopic>()
    /**
     * Cache of fetched special topics searched by id in getSpecialTopic.
     */
    val specialTopics = mutableListOf<SCSpecialTopic>()
    private val images = mutableListOf<SCImage>()
    /**
     * Keyed by image file name. loadImage fills it and loadDrawableInto reads it.
     */
    private val drawableCache = mutableMapOf<String, Drawable>()
    private val bitmapCache: LruCache<String, Bitmap>
    /**
     * True only while getImage is running. Outside code can read it but not set it.
     */
    var imageLoading = false
        private set
    private var pamTitles = mutableListOf<SCPAMTitle>()
    /**
     * Reused list that getPAMTitleRows clears and refills, so a reference from an earlier call
     * changes with every later call.
     */
    private val pamTitleRows = mutableListOf<ListItem>()
    val pamTopics = mutableListOf<SCPAMTopic>()
    /**
     * Public cache for getDosage, searched by id and only ever appended to here.
     */
    val dosageCache = mutableListOf<SCDosage>()
    private var pedTitles = mutableListOf<SCTitle>()
    private var adultTitles = mutableListOf<SCTitle>()
    private var adultTitleRows = mutableListOf<ListItem>()
    private var pedTitleRows = mutableListOf<ListItem>()
    /**
     * Public. An empty list means not loaded yet, and pedDosageRowsAsync fetches in that case.
     */
    var pedDosageRows = mutableListOf<ListItem>()
    var adultDosageRows = mutableListOf<ListItem>()
    /**
     * Peds dosage entries from the last fillDosages(true). They are cleared and refilled in place.
     */
    private var pedDosages = mutableListOf<SCDosage>()
    private val adultDosages = mutableListOf<SCDosage>()

    private var firstAidList = mutableListOf<SCFirstAid>()

    private val gson = Gson()

    /**
     * Returns the cached topic for the id if there is one. Otherwise it fetches the topic, builds
     * it with a reference to this provider, and caches it. Null data produces the text "null", and
     * JSONObject then throws a JSONException to the caller.
     */
    suspend fun getSpecialTopic(idString: String) : SCSpecialTopic {
        refreshAuth()
        return specialTopics.find { it.id == idString }
            ?: safeApiCall { SpecialTopicFetch(idString)() }.let {
                SCSpecialTopic(JSONObject(it.data.toString()), this).also { topic ->
                    specialTopics.add(topic)
                }
            }
    }

    /**
     * A cached topic is returned before any fetch. Null data is logged and gives null, and a
     * failed lookup is not cached, so the next call tries again.
     */
    suspend fun getTopic(topicId: String) : SCTopic? {
        refreshAuth()

        val cached = topics.find { it.id == topicId }
        cached?.let { return it }

        return safeApiCall { TopicFetch(topicId)() }.let {
            val data = it.data
            if(data != null) {
                SCTopic(JSONObject(data.toString()), this).also { topic ->
                    topics.add(topic)
                }
            } else {
                Log.e(TAG, "failed to get topic " + topicId + ", message = " + it.message)
                null
            }
        }

    }

    /**
     * Loads and caches the parent-advice titles when the list is empty. It then keeps titles whose
     * category equals the argument ignoring case, skipping titles with a null category. The rows
     * keep the sorted title order.
     */
    suspend fun getCategoryTopicList(category: String) : List<ListItem> {

        Log.w(TAG, "in getCategoryTopicList: category = " + category)

        if(pamTitles.isEmpty()) {
            pamTitles = getPamTitles()
        }

        val filteredList = mutableListOf<ListItem>()

        pamTitles.let {
            (0 until it.size).forEach { i ->
                val title = pamTitles[i]
                title.category?.let {
                    if(it.equals(category, true)) {
                        val topic = ListItem(title.title ?: "", (title.id ?: "0").toInt())
                        topic.setData(title)
                        filteredList.add(topic)
                    }
                }
            }
        }
        return filteredList
    }

    /**
     * Reads disclaimer.json from the "cc" assets folder with no network call. A top-level value
     * that is not a JSON object makes the cast throw ClassCastException.
     */
    fun loadSpecialTopicDisclaimer() : SCSpecialTopic {

        val jsonString = AssetUtil.loadTextWithLang(host, "cc", "disclaimer.json", appLocale.dalvezo_locale ?: "")
        val json = JSONTokener(jsonString).nextValue() as JSONObject
        val specialTopic = SCSpecialTopic(json, this)
        return specialTopic
    }

    /**
     * Same as loadSpecialTopicDisclaimer but reads initialdisclaimer.json.
     */
    fun loadInitialDisclaimer() : SCSpecialTopic {

        val jsonString = AssetUtil.loadTextWithLang(host, "cc", "initialdisclaimer.json", appLocale.dalvezo_locale ?: "")
        val json = JSONTokener(jsonString).nextValue() as JSONObject
        val specialTopic = SCSpecialTopic(json, this)
        return specialTopic
    }
    /**
     * Builds a one-section menu in which each supplemental title becomes an element that pushes
     * CCFragSpecialTopic with that title's id. Any exception is logged, and the menu is returned
     * as far as it was filled, so a failure before the title is set leaves both title and sections
     * unset.
     */
    suspend fun getSupplementalDALVEZOMenu(title: String, isPeds: Boolean) : DALVEZOMenu {
        refreshAuth()
        val menu = DALVEZOMenu()
        val sections = mutableListOf<DALVEZOSection>()
        val section = DALVEZOSection()
        val sectionElements = mutableListOf<DALVEZOElement>()
        try {
            // isPeds chooses between the peds and adult supplemental tables.
            val result = when(isPeds) {
                true -> safeApiCall { SupplementalDalvezoMenuFetch()() }
                false -> safeApiCall { SupplementalDalvezoMenuAdultFetch()() }
            }
            val titles = JSONObject(result.data.toString()).getJSONArray("titles")
            titles?.let { sublist ->
                (0 until sublist.length()).forEach { i ->
                    val obj = sublist.getJSONObject(i)
                    val title = SCSupplemental(obj)
                    val disclosure = DALVEZOIconDef()
                    disclosure.font_name = "fontawesome"
                    disclosure.name = "fa-angle-right"
                    val values = mutableListOf<DALVEZOValue>()
                    val val1 = DALVEZOValue().also { it.name = "mode"; it.type = "string"; it.value = "push" }
                    val val2 = DALVEZOValue().also { it.name = "view"; it.type = "string"; it.value = "CCFragSpecialTopic" }
                    // The resource value carries the supplemental id that the special-topic view
                    // is opened with.
                    val val3 = DALVEZOValue().also { it.name = "resource"; it.type = "string"; it.value = title.id }
                    val val4 = DALVEZOValue().also { it.name = "template"; it.type = "string"; it.value = "specialtopic-st" }
                    val val5 = DALVEZOValue().also { it.name = "title"; it.type = "string"; it.value = title.title }
                    values.add(val1); values.add(val2); values.add(val3); values.add(val4); values.add(val5)
                    val element = DALVEZOElement().also { it.title = title.title; it.disclosure = disclosure; it.type = "showView"; it.values = values }
                    sectionElements.add(element)
                }
            }
            // An empty element list is stored as null rather than as an empty list.
            section.elements = if(sectionElements.isEmpty()) null else sectionElements
            section.hdr_title = host.getString(StringIds.supplemental_header)
            section.hdr_align = "left"
            menu.title = title
            sections.add(section)
            menu.sections = sections
        } catch(e: Exception) {
            Log.e(TAG, "getSupplementalList(): " + e.message)
        }
        return menu
    }

    /**
     * Fetches the image binary with the locale's pub_key and localeCode, caches it as a drawable,
     * and writes the raw bytes to disk. A null body skips both steps. use closes the body stream
     * after reading. Exceptions propagate, and getImage catches them.
     */
    suspend fun loadImage(fileName: String) {
        refreshAuth()

        Log.d(TAG, "trying to load image " + fileName)

        val response = scapi2Service.getImageBin(appLocale.pub_key ?: "", localeCode, fileName)
        val byteArray = response.body()?.byteStream().use { it?.readBytes() }
        byteArray?.let {
            // decodeByteArray returns null for bytes it cannot decode. The drawable is built from
            // whatever it returns.
            val transform = BitmapFactory.decodeByteArray(it, 0, it.size)
            val drawable = BitmapDrawable(transform)
            drawableCache[fileName] = drawable
            saveImageBytes(fileName, it)
        }
    }

    /**
     * Writes to filesDir plus AssetUtil's localized path for localeCode, creating parent folders
     * first and overwriting any older file. I/O errors are thrown to the caller.
     */
    fun saveImageBytes(fileName: String, byteArray: ByteArray) {
        val localPath = AssetUtil.localizedPath("sc", fileName, localeCode)
        val file = File(host.filesDir.toString() + "/" + localPath)
        file.parentFile?.mkdirs()
        val stream = FileOutputStream(file)
        stream.write(byteArray)
        stream.flush()
        stream.close()
        Log.d(TAG, "saved " + file.absolutePath)
    }

    /**
     * A file name that is not cached sets a null drawable, which clears the view. The result is
     * true in every case.
     */
    fun loadDrawableInto(fileName: String, iv: ImageView) : Boolean {
        val drawable = drawableCache[fileName]
        iv.setImageDrawable(drawable)
        return true
    }

    /**
     * Exposes the images cache as a read-only List over the same underlying list.
     */
    val imagesList : List<SCImage>
        get() = images



    /**
     * Copies bodyareas and keywords into new mutable lists so the SCTitle does not share the
     * response's lists. Null keywords become an empty list.
     */
    fun toSCTitle(title: Title) : SCTitle {
        return SCTitle(title.id, title.title, title.gender, title.specialtopic, title.pediatric, title.bodyareas.toMutableList(), title.keywords?.toMutableList() ?: mutableListOf<String>())
    }
    /**
     * Looks in the images cache by id first. On a fetch it fills a null text with "", caches the
     * SCImage, and then loads its binary through imageref. A binary failure is only logged, so the
     * image is still returned. On a failed fetch the result is null.
     */
    suspend fun getImage(imgId: String) : SCImage? {
        refreshAuth()

        imageLoading = true

        var image = images.find { it.id == imgId }
        image?.let {
            // The early return resets the flag itself because it skips the reset at the end.
            imageLoading = false
            return it
        }

        Log.d(TAG, "fetching image: imgId = " + imgId)

        (safeApiCall { imageFetch(imgId) }).let { result ->
            val data = result.data
            if(result is Result.Success) {
                if(data != null) {
                    Log.d(TAG, data.toString())
                    image = SCImage(JSONObject(data.toString()), "")
                    image!!.let {
                        if(it.text == null) {
                            it.text = ""
                        }
                    }
                    // The image is cached before its binary load, so a failed binary load is not
                    // retried on later calls for the same id.
                    images.add(image!!)
                    try {
                        image?.imageref?.let {
                            loadImage(it)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "not able to load image bin")
                        e.printStackTrace()
                    }
                } else {
                    Log.e(TAG, "data null for $imgId")
                }

            } else {
                Log.e(TAG, "fail in getImage, id = " + imgId)
            }
        }
        imageLoading = false
        return image

    }



    suspend fun getPAMTitleRows() : List<ListItem> {
        // the rows are rebuilt on every call
        if(pamTitles.isEmpty()) {
            // Fetches the titles once and reuses them while the list is non-empty.
            pamTitles = getPamTitles()
        }
        pamTitleRows.clear()
        for(i in pamTitles.indices) {
            with(pamTitles[i]) {
                // A null id becomes 0. A non-numeric id throws NumberFormatException. Keywords and
                // the SCPAMTitle itself go onto the row.
                val topic = ListItem(title ?: "", (id ?: "0").toInt())
                for(k in keywords) {
                    topic.addKeyword(k)
                }
                topic.setData(this)
                pamTitleRows.add(topic)
            }
        }
        return pamTitleRows
    }

    /**
     * Returns the cached topic for the id when present. Otherwise it fetches, parses and caches
     * it. Null data gives null and is not cached.
     */
    suspend fun getPAMTopicAsync(id: String) : SCPAMTopic? {
        refreshAuth()

        return pamTopics.find { it.id == id }
            ?: safeApiCall { pamTopicFetch(id) }.let {
                val data = it.data
                if(data != null) {
                    SCPAMTopic(JSONObject(data.toString())).also {
                        pamTopics.add(it)
                    }
                } else {
                    null
                }
            }
    }

    /**
     * Tries the locale's directory and falls back to en-US only if the first attempt throws. If
     * both attempts throw, the bare file name is returned unchanged.
     */
    fun getLocalDrawableUrl(fileName: String) : String {
        val localeCode = appLocale.dalvezo_locale ?: "en-US"
        var fileURL = fileName
        try {
            fileURL = buildLocalDrawableUrl(fileName, localeCode)
        } catch (e: Exception) {
            try {
                Log.i(TAG, "Drawable not found $fileName for $localeCode trying default...")
                fileURL = buildLocalDrawableUrl(fileName, "en-US")
            } catch (e: Exception) {
                Log.e(TAG, "Drawable not found $fileName for lang $localeCode OR default")
            }
        }
        return fileURL
    }

    /**
     * Builds the local directory url that holds the image file.
     */
    fun buildLocalDrawableUrl(fileName: String, lang: String) : String {
        val langDir: String = AssetUtil.localizedPath("sc", fileName, lang)
        val filePath = AssetUtil.buildDirectory("sc", lang)
        var fileURL = ""
        try {
            fileURL = host.filesDir.toString() + "/" + filePath +"/"
            File(fileURL, fileName)
            Log.d(TAG, "getLocalDrawableURL(): <<< FILES >>> " + fileName + " = " + fileURL)
        } catch (e: Exception) {
            Log.e(TAG, "getLocalDrawableURL(): failed to get " + fileName + " = " + fileURL)
        }
        return fileURL
    }

    /**
     * For example, type "topic" loads topic.mustache from the fixed homunculus config folder. It
     * returns whatever AssetUtil.loadText gives, which may be null.
     */
    fun getMustacheTemplate(type: String): String? {
        val name = "$type.mustache"
        return AssetUtil.loadText(host, "config/mustache/homunculus/2", name)
    }

    /**
     * Replaces the chosen dosage list with the fetched "titles" entries. A missing "titles" key
     * throws before the list is cleared, so the old entries stay. A JSON error part-way leaves a
     * partial list. Only JSONException is caught; other exceptions reach the caller.
     */
    suspend fun fillDosages(isPeds: Boolean) {
        refreshAuth()
        try {
            if (isPeds) {

                val result = safeApiCall { DosagesPedsFetch()() }

                Log.d(TAG, result.message ?: "")

                val jsonArray = JSONObject(result.data.toString()).getJSONArray("titles")
                pedDosages.clear()
                jsonArray?.let { array ->
                    var length = array.length()
                    for (i in 0 ..length - 1) {
                        val titleObj = array.getJSONObject(i)
                        pedDosages.add(SCDosage(titleObj))
                    }
                }

            } else {

                val result = safeApiCall { DosagesAdultFetch()() }

                Log.d(TAG, result.message ?: "no string")

                val jsonArray = JSONObject(result.data.toString()).getJSONArray("titles")

                jsonArray?.let { array ->
                    adultDosages.clear()
                    var length = array.length()
                    for (i in 0 ..length - 1) {
                        val titleObj = array.getJSONObject(i)
                        adultDosages.add(SCDosage(titleObj))
                    }
                }
            }
        } catch (e: JSONException) {
            Log.e(TAG, "fillDosages(): " + e.message)
        }
    }

    /**
     * The prefetch coroutine runs on the Default dispatcher while the constructor goes on to set
     * up the cache and localeCode. It authorizes, waits for the service, saves the body-area
     * files, loads the category index, and then fills peds and adult dosages, in that order.
     */
    init {
        CoroutineScope(Dispatchers.Default).launch {
            authorize()
            // Stamping the time here keeps the prefetch's own refreshAuth calls from starting a
            // second authorization while the first is still under way.
            tokenTimestamp = System.currentTimeMillis()
            while (!authorized) {
                delay(100)
            }
            loadBodyAreasIntoAssets()
            bodyAreaList = getCategoryIndex()
            fillDosages(true)
            fillDosages(false)
        }
        val activityManager = host.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        bitmapCache = LruCache<String, Bitmap>(activityManager.memoryClass / 2)
        // localeCode is assigned after the coroutine is launched. The prefetch can therefore start
        // with the "en-US" default if it runs first, and it becomes an empty string when
        // dalvezo_locale is null.
        localeCode = appLocale.dalvezo_locale ?: ""
    }

    /**
     * Gets an auth token.
     */
    inner class AuthorizeTokenFetch {
        /**
         * Makes a blocking HttpURLConnection POST with the key pair as a JSON body and returns the
         * token from the reply. Any status other than 200 is logged and yields the empty-string
         * token from the placeholder AuthResponse. authorize runs this on the IO dispatcher.
         */
        suspend operator fun invoke(): String {
            // The token service sits on the same server as the content calls (ac_env.json scapi2Url,
            // for example https://content.service.example/). The double slash before auth is part
            // of the path as sent.
            val env = ACEnvironment()
            env.load(host.applicationContext, "ac_env.json")
            val url = URL(env.scapi2Url + "Services.svc//auth")

            // Create connection and prepare parameters
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true

            // The keys come from appLocale (locales_shipped.json pub_key and mac_key). The values
            // are inserted without JSON escaping.
            val postData = """{
                    "grant_type": "key-pair",
                    "public_key": "${appLocale.pub_key}",
                    "private_key": "${appLocale.mac_key}"
                }"""

            // Write the json to the output stream
            val os = conn.outputStream
            val out = OutputStreamWriter(os)
            out.write(postData)
            out.flush()

            // Reading responseCode sends the request and blocks until the status line arrives.
            val responseCode = conn.responseCode
            val `is` = if (responseCode == 200)
                conn.inputStream
            else
                conn.errorStream
            val `in` = BufferedReader(
                InputStreamReader(`is`))
            var decodedString: String?
            val responseBody = StringBuilder()
            // Lines are joined with no separator, which is harmless for JSON but drops line breaks
            // from the logged error text.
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
            return authResponse.token
        }
    }

    /**
     * Fetches the categories button menu topics.
     */
    inner class CategoryIndexFetch {
        suspend operator fun invoke(): Response<JsonElement> {
            // Returns the category index that getCategoryIndex turns into a SelectableItemList.
            return scapi2Service.getCategories(localeCode)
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
        suspend operator fun invoke(): Response<JsonElement> {
            // Sends the topic id given at construction along with the current localeCode.
            // localeCode is read at invoke time, not at construction.
            return scapi2Service.getTopic(localeCode, searchTopic)
        }
    }

    /**
     * Fetches the topic table for a given symptom topic.
     */
    inner class TopicTableFetch(symptom: String) {
        private val searchTopic: String = symptom
        suspend operator fun invoke(): Response<JsonElement> {
            // The symptom argument is the table group, "peds" or "adult", as passed by
            // getTopicTable.
            return scapi2Service.getTopicTable(localeCode, searchTopic)
        }
    }

    /**
     * Fetches data for the advice table.
     */
    inner class ParentAdviceTableFetch {
        suspend operator fun invoke(): Response<JsonElement> {
            return scapi2Service.getParentAdviceTable(localeCode)
        }
    }

    /**
     * Fetches data for a special topic.
     */
    inner class SpecialTopicFetch(symptom: String) {
        private val searchTopic: String = symptom
        suspend operator fun invoke(): Response<JsonElement> {
            // getSpecialTopic uses it when the id is not in specialTopics.
            return scapi2Service.getSpecialTopic(localeCode, searchTopic)
        }
    }

    /**
     * Fetches data for special DALVEZO menu options (peds).
     */
    inner class SupplementalDalvezoMenuFetch {
        suspend operator fun invoke(): Response<JsonElement> {
            // The second argument picks the audience table; this one and
            // SupplementalDalvezoMenuAdultFetch differ only in peds versus adult.
            return scapi2Service.getSupplementalTable(
                localeCode,"peds")
        }
    }

    /**
     * Fetches data for special DALVEZO menu options (adult).
     */
    inner class SupplementalDalvezoMenuAdultFetch {
        suspend operator fun invoke(): Response<JsonElement> {
            return scapi2Service.getSupplementalTable(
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
        suspend operator fun invoke(): Response<JsonElement> {
            // The response is saved as bodyarea1.json, the file that buildBodyAreas and
            // getBodyAreaJson read.
            return scapi2Service.getBodyAreaList(localeCode)
        }
    }

    /**
     * Fetches the body areas list.
     */
    inner class BodyAreasResultFetch {
        suspend operator fun invoke(): Response<JsonElement> {
            // The response is saved as bodyarea.json.
            return scapi2Service.getBodyAreas(localeCode)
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
        suspend operator fun invoke(): Response<JsonElement> {
            // getDosage uses it only when the id is missing from dosageCache.
            return scapi2Service.getDosage(
                localeCode, searchDosage)
        }
    }

    /**
     * Fetches topic table data for the peds dosages.
     */
    inner class DosagesPedsFetch {
        suspend operator fun invoke(): Response<JsonElement> {
            // fillDosages(true) parses the result's "titles" array into pedDosages.
            return scapi2Service.getDosageTable(
                localeCode,"peds")
        }
    }

    /**
     * Fetches topic table data for the adult dosages.
     */
    inner class DosagesAdultFetch {
        suspend operator fun invoke(): Response<JsonElement> {
            // fillDosages(false) parses the result's "titles" array into adultDosages.
            return scapi2Service.getDosageTable(
                localeCode,"adult")
        }
    }

}
