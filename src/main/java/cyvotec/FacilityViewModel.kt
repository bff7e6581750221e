/*
 * Loads facilities from an authenticated HTTP API into LiveData: a paged, filterable list, one
 * selected facility, and that facility's bitmap. The list, the selected facility and the image
 * each start loading the first time their getter is read. Each request calls the inherited
 * authorize() and sends a Bearer token, running on Dispatchers.IO; the results are set on LiveData
 * back on the launching coroutine's context. Callers set the filter LiveData (lat/lon, zip, city,
 * type) and call requery(). getNextPage appends the following page, and a flag keeps page loads
 * from overlapping.
 */
package cyvotec

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.notification.HttpClient
import com.velvetro.cfframework.model.CFFacility
import cyvotec.ContactPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import kotlin.math.ceil

class FacilityViewModel( application : Application) : CFAuthViewModel(application) {

    /**
     * Set only at the end of loadList as ceil(count / limit). It stays 0 until the first list load
     * finishes, so getNextPage does nothing before then.
     */
    private var pageCount = 0
    /**
     * Set and cleared only by getNextPage, so a second call during a page fetch is ignored.
     * requery() and the lazy list load never touch it.
     */
    private var isPageLoading = false

    private val listPath : String = "facilities"
    private val itemPath : String = "facility"
    private val latitude : MutableLiveData<String> = MutableLiveData<String>()
    private val longitude : MutableLiveData<String> = MutableLiveData<String>()
    private val zipCode : MutableLiveData<String> = MutableLiveData<String>()
    private val city : MutableLiveData<String> = MutableLiveData<String>()
    private val type : MutableLiveData<String> = MutableLiveData<String>()
    private val currentPage : MutableLiveData<Int> = MutableLiveData<Int>()
    private val totalCount : MutableLiveData<Int> = MutableLiveData<Int>()
    private val maxLoadedCount : MutableLiveData<Int> = MutableLiveData<Int>()
    private var isLoading : MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    /**
     * The first read of getList() launches loadList(0) and returns the LiveData at once, so
     * observers see no value until that load ends.
     */
    private val facilityList: MutableLiveData<List<CFFacility>> by lazy {
        val data = MutableLiveData<List<CFFacility>>()
        viewModelScope.launch {
            loadList(0)
        }
        data
    }
    /**
     * The JVM name keeps the generated property getter from clashing with getSelectedFacility().
     * The lazy loadIndividual(0) only logs a warning, so the value stays empty until getIndividual
     * gets a nonzero id.
     */
    @get:JvmName("selectedFacilityData")
    private val selectedFacility: MutableLiveData<CFFacility> by lazy {
        val data =  MutableLiveData<CFFacility>()
        viewModelScope.launch {
            loadIndividual(0)
        }
        data
    }
    /**
     * The first read uses the selected facility's image_url, which also triggers
     * selectedFacility's lazy init. If no facility is selected yet, the url is null and loadImage
     * only logs.
     */
    private val facilityImage: MutableLiveData<Bitmap> by lazy {
        val data =  MutableLiveData<Bitmap>()
        viewModelScope.launch {
            loadImage(getSelectedFacility().value?.image_url)
        }
        data
    }
    /**
     * The id of the last facility loaded by loadIndividual, or 0 after a request for id 0.
     */
    private var facilityId  : Long = 0

    /**
     * The filters start blank so loadList leaves them out of the query. isLoading starts true
     * because no list has arrived yet.
     */
    init
    {
        latitude.value = ""
        longitude.value = ""
        zipCode.value = ""
        city.value = ""
        type.value = ""
        currentPage.value = 0
        totalCount.value = 0
        maxLoadedCount.value = 0
        isLoading.value = true
    }

    fun getCity(): MutableLiveData<String> {
        return city
    }

    fun getTotalCount(): MutableLiveData<Int> {
        return totalCount
    }

    fun getMaxLoadedCount(): MutableLiveData<Int> {
        return maxLoadedCount
    }

    fun getImage(): MutableLiveData<Bitmap> {
        return facilityImage
    }

    /**
     * dist is not sent to the server. It is stored as distance on the facility that is returned.
     */
    fun getIndividual(id: Long, dist: String? = null ) {
        viewModelScope.launch {
            loadIndividual(id, dist)
        }
    }

    fun getLatitude(): MutableLiveData<String> {
        return latitude
    }

    fun getList() : MutableLiveData<List<CFFacility>> {
        return facilityList
    }

    fun getLongitude(): MutableLiveData<String> {
        return longitude
    }

    fun getNextPage() {
        // A null page counts as 1. For example, with count 60 and limit 25, pageCount is 3: at
        // page 1 or 2 the next page loads, and at page 3 nothing happens.
        val loadPage = currentPage.value ?: 1
        if( loadPage < pageCount && !isPageLoading ) {
            isPageLoading = true
            viewModelScope.launch {
                try {
                    loadList(getCurrentPage().value?.plus(1) ?: 0)
                } finally {
                    // Clears the flag even when loadList throws, for example on a JSON parse
                    // error, so paging is not blocked for good.
                    isPageLoading = false
                }
            }
        }
    }

    fun getCurrentPage(): MutableLiveData<Int> {
        return currentPage
    }

    fun getListPath(): String {
        return listPath
    }

    fun getLoading(): MutableLiveData<Boolean> {
        return isLoading
    }

    fun getSelectedFacility(): MutableLiveData<CFFacility> {
        return selectedFacility
    }

    fun getItemPath(): String {
        return itemPath
    }

    fun getType(): MutableLiveData<String> {
        return type
    }

    fun getZipCode(): MutableLiveData<String> {
        return zipCode
    }

    /**
     * decodeStream returns null for data it cannot decode. That case and an IOException both keep
     * the previous bitmap. Only IOException is caught.
     */
    private suspend fun loadImage(url : String?) {
        if (url.isNullOrBlank()) {
            Log.w("CFFacilityViewModel", "Attempt to load empty image url")
        } else {
            val bmp = try {
                withContext(Dispatchers.IO) {
                    val connection = URL(url).openConnection()
                    BitmapFactory.decodeStream(connection.getInputStream())
                }
            } catch (e: IOException) {
                Log.w("CFFacilityViewModel", "Image load failed", e)
                null
            }
            if ( bmp != null) {
                getImage().value = (bmp)
            }
        }
    }

    /**
     * If the response is not 200 or is null, an empty CFFacility() is still set as the selected
     * facility, and an image load is tried from its url.
     */
    internal suspend fun loadIndividual(id: Long = 0, dist: String? = null ) {
        if(id == 0L) {
            Log.w("CFFacilityViewModel", "Attempt to load facility 0")
            facilityId = 0
        } else {
            val facility = withContext(Dispatchers.IO) {
                this@FacilityViewModel.authorize()
                val client = HttpClient(apiServerBaseValue)

                val argHeaders = mapOf<String?, String?>(
                    "Accept" to "application/json",
                    "authorization" to "Bearer " + this@FacilityViewModel.authorizationToken?.access_token
                )

                val response = client.get(getItemPath() + "/" + id, argHeaders)

                if (response?.code == 200) {
                    val json: JSONObject = response.getJson()
                    CFFacility(json.getJSONObject("data"))
                } else {
                    Log.e(
                        "CFFacilityViewModel",
                        "FAIL: ${response?.code} : ${response?.message} : ${response?.body}"
                    )
                    CFFacility()
                }
            }
            // Set after the fetch, replacing any distance parsed from the JSON.
            facility.distance = dist
            selectedFacility.value = facility
            // loadImage is awaited before facilityId changes, so the id updates only after the
            // image attempt.
            loadImage(facility.image_url)
            facilityId = facility.id
        }
    }

    /**
     * newPage 0 replaces the list, and any other page appends to it. isLoading is set on the
     * caller's context before switching to IO, since LiveData values must be set on the main
     * thread.
     */
    internal suspend fun loadList(newPage: Int = 0) {
        this@FacilityViewModel.isLoading.value = true

        val result = withContext(Dispatchers.IO) {
            this@FacilityViewModel.authorize()
            val client = HttpClient(apiServerBaseValue)

            val argHeaders = mapOf<String?, String?>(
                "Accept" to "application/json",
                "authorization" to "Bearer " + this@FacilityViewModel.authorizationToken?.access_token
            )

            val sb = StringBuilder()
            // The limit is fixed at 25, and page is omitted for 0. For example, lat "1.5", lon "2"
            // and zip "a b" give facilities?ac_group=…&limit=25&lat=1.5&lon=2&zip=a+b. Lat and lon
            // are not URL-encoded and are added only when both are non-blank.
            sb.append("${getListPath()}?ac_group=${acGroup}&limit=25")
            if( newPage != 0) {
                sb.append("&page=${newPage}")
            }
            if (!latitude.value.isNullOrBlank() && !longitude.value.isNullOrBlank()) {
                sb.append("&lat=${latitude.value}&lon=${longitude.value}")
            }
            if (!zipCode.value.isNullOrBlank()) {
                sb.append("&zip=${URLEncoder.encode(zipCode.value, "UTF-8")}")
            }
            if (!city.value.isNullOrBlank()) {
                sb.append("&city=${URLEncoder.encode(city.value, "UTF-8")}")
            }
            if (!type.value.isNullOrBlank()) {
                sb.append("&type=${URLEncoder.encode(type.value, "UTF-8")}")
            }
            val response = client.get(sb.toString(), argHeaders)

            // On failure, an empty ContactPage is returned, and its default count, page and limit
            // then feed the fields below.
            if (response?.code == 200) {
                val thisResult = ContactPage<CFFacility>()
                val json: JSONObject = response.getJson()
                val dataArray = json.getJSONArray("data")
                val len = dataArray.length()
                for (i in 0 until len) {
                    thisResult.items.add(CFFacility(dataArray.getJSONObject(i)))
                }
                thisResult.count = json.getInt("count")
                thisResult.page = json.getInt("page")
                thisResult.limit = json.getInt("limit")
                thisResult
            } else {
                Log.e(
                    "CFFacilityViewModel",
                    "FAIL: ${response?.code} : ${response?.message} : ${response?.body}"
                )
                ContactPage<CFFacility>()
            }
        }
        // The append works only if the stored list is a MutableList. Setting the same object again
        // still notifies observers, because LiveData dispatches on every setValue.
        if ( newPage == 0) {
            getList().value = result.items
        } else {
            // Append the new page to the existing list and re-post it
            (getList().value as? MutableList<CFFacility>)?.addAll(result.items)
            getList().value = getList().value
        }
        totalCount.value = result.count
        currentPage.value = result.page
        // Assumes full pages of 25. For example, page 3 gives 75 even when count is 60. The value
        // only grows until reset().
        val loaded = (currentPage.value ?: 0) * 25
        if ( loaded > (maxLoadedCount.value ?: 0)
        ) {
            maxLoadedCount.value = loaded
        }
        // For example, count 51 and limit 25 give 2.04, which rounds up to 3 pages.
        pageCount = ceil((result.count.toDouble()/(result.limit))).toInt()
        isLoading.value = false
    }

    /**
     * Clears the filters and counters but not the list, pageCount or the selected facility, and
     * starts no load. Call requery() to fetch again.
     */
    fun reset() {
        latitude.value = ""
        longitude.value = ""
        zipCode.value = ""
        city.value = ""
        type.value = ""
        currentPage.value = 0
        totalCount.value = 0
        maxLoadedCount.value = 0
        isLoading.value = true
    }

    /**
     * Reloads page 0 with the current filters, replacing the list. It ignores isPageLoading, so it
     * can run alongside a page load.
     */
    fun requery() {
        viewModelScope.launch {
            loadList(0)
        }
    }

    companion object
}
