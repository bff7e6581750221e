/*
 * Drives a searchable, paged contact directory and a single-contact detail view, both fetched over
 * HTTP. loadList reads the filter LiveData fields to build the list query and parses the reply
 * into a ContactPage. applyPage then merges that page into contacts and updates page, count,
 * downloadCount and pageCount, which getNextPage uses to decide whether to fetch more. The lazy
 * contacts, selected and image properties each start their own load the first time they are read.
 * Network work runs on Dispatchers.IO after authorize(), and the LiveData values are set once
 * execution is back on the view model scope.
 */
package cyvotec

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.notification.HttpClient
import com.velvetro.cfframework.model.CFContact
import cyvotec.ContactPage
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ContactViewModel : CFAuthViewModel {
    /**
     * resetFields runs after the property initializers, so every filter starts blank or zero and
     * loading reads true before any query is made.
     */
    constructor(application: Application) : super(application) {
        this.resetFields()
    }

    /**
     * These are relative paths handed to HttpClient along with apiServerBaseValue; itemPath gets
     * "/<id>" appended in loadIndividual.
     */
    val listPath = "contacts"
    val itemPath = "contact"

    /**
     * MutableLiveData object for latitude.
     */
    val latitude = MutableLiveData<String>()
    /**
     * MutableLiveData object for longitude.
     */
    val longitude = MutableLiveData<String>()
    /**
     * MutableLiveData object for zip code.
     */
    val zip = MutableLiveData<String>()
    /**
     * MutableLiveData object for all specialty key.
     */
    val allSpecialty = MutableLiveData<String>()
    /**
     * MutableLiveData object for insurance param.
     */
    val insurance = MutableLiveData<Long>()
    /**
     * MutableLiveData object for city param.
     */
    val city = MutableLiveData<String>()
    /**
     * MutableLiveData object name search param.
     */
    val search = MutableLiveData<String>()
    /**
     * MutableLiveData object for page number param.
     */
    val page = MutableLiveData<Int>()
    /**
     * MutableLiveData object for total records in query results.
     */
    val count = MutableLiveData<Int>()
    /**
     * MutableLiveData object for total of downloaded records from result set.
     */
    val downloadCount = MutableLiveData<Int>()

    /**
     * Number of pages in the last result set, ceil(count / limit); getNextPage compares the
     * current page against it.
     */
    private var pageCount: Int = 0

    /**
     * Keeps only one next-page load running at a time; getNextPage sets it before launching and
     * clears it in a finally block.
     */
    private var isPageLoading = false

    /**
     * Simple flag that data is loading.
     */
    var loading = MutableLiveData<Boolean>()
        private set

    /**
     * The MutableLiveData object to bind to the list of results.
     * Its initialization triggers a list load.
     */
    val contacts: MutableLiveData<MutableList<CFContact>> by lazy {
        // The first read creates the LiveData and launches loadList() with page 0, fetching the
        // first page with whatever filters are set at that moment.
        MutableLiveData<MutableList<CFContact>>().also {
            viewModelScope.launch { loadList() }
        }
    }

    /**
     * Id of the contact last loaded into selected; 0 means none.
     */
    private var selectedId: Long = 0

    val selected: MutableLiveData<CFContact> by lazy {
        // The first read launches loadIndividual with its default id of 0, which only logs and
        // resets selectedId, so selected stays empty until getIndividual is called.
        MutableLiveData<CFContact>().also {
            viewModelScope.launch { loadIndividual() }
        }
    }

    val image: MutableLiveData<Bitmap> by lazy {
        MutableLiveData<Bitmap>().also {
            // Reading image also forces selected's lazy initialisation; if selected has no value
            // or no image_url yet, loadImage returns without posting anything.
            viewModelScope.launch { loadImage(selected.value?.image_url)}
        }
    }

    private suspend fun loadImage(urlString: String?) {
        // check for a good URL string
        if ( urlString.isNullOrBlank() ) {
            Log.w("CFContactViewModel", "Attempt to load empty image url")
            return
        }
        // open data stream , convert to bitmap, and post to LiveData exposed to the view
        val bm = withContext(Dispatchers.IO) {
            // FileNotFoundException is caught before IOException because it is a subclass; a
            // missing image therefore gets a short message without a stack trace.
            try {
                val url = URL(urlString)
                BitmapFactory.decodeStream(url.openConnection().getInputStream())
            } catch (e: FileNotFoundException) {
                Log.e("CFContactViewModel", "Could not find the image at ${urlString}")
                null
            } catch (e: IOException) {
                Log.e("CFContactViewModel", "Could not load the image at ${urlString}", e)
                null
            }
        }
        // A null bitmap comes from a failed request or from decodeStream being unable to decode
        // the stream; in that case the previously shown image is kept.
        if (bm != null) {
            image.value = bm
        }
    }

    private suspend fun loadIndividual(id: Long = 0) {
        var cfContact = CFContact(JSONObject())

        // Id 0 is the "no contact" sentinel: no request is made and selected is left unchanged.
        if (id == (0).toLong()) {
            Log.w("CFContactViewModel", "Attempt to load contact 0")
            selectedId = 0
            return
        }

        cfContact = withContext(Dispatchers.IO) {
            // authorize runs first so that authorizationToken is populated before the bearer
            // header is built from it.
            this@ContactViewModel.authorize()
            val httpClient = HttpClient(this@ContactViewModel.apiServerBaseValue)
            val bodyHeaders = mutableMapOf(
                "Accept" to "application/json",
                "authorization" to "Bearer ${this@ContactViewModel.authorizationToken?.access_token}"
            ) as Map<String?, String?>
            val response = httpClient.get("${this@ContactViewModel.itemPath}/$id", bodyHeaders)
            // Only HTTP 200 is parsed, taking the contact from the "data" object. Any other code,
            // or a null response, is logged and yields an empty CFContact.
            if (response?.code == 200) {
                CFContact(response.getJson().getJSONObject("data"))
            } else {
                Log.e("CFContactViewModel", "FAIL: ${response?.code} : ${response?.message} : ${response?.body}")
                CFContact()
            }
        }

        // Back on the view model scope's context here, so LiveData values can be set directly.
        // selectedId comes from the parsed contact, not from the requested id.
        selected.value = cfContact
        loadImage(cfContact.image_url)
        this.selectedId = cfContact.id
    }

    private suspend fun loadList(newPage: Int = 0) {
        loading.value = true

        val result = withContext(Dispatchers.IO) {
            this@ContactViewModel.authorize()
            val httpClient = HttpClient(this@ContactViewModel.apiServerBaseValue)
            val bodyHeaders = mutableMapOf(
                "Accept" to "application/json",
                "authorization" to "Bearer ${this@ContactViewModel.authorizationToken?.access_token}"
            ) as Map<String?, String?>
            // Every query sends ac_group and a fixed limit of 25; applyPage uses the same 25 when
            // computing downloadCount.
            val urlStringBuilder = StringBuilder("${this@ContactViewModel.listPath}?ac_group=${this@ContactViewModel.acGroup}&limit=25")

            // Page 0 sends no page parameter, so the server's default page is returned.
            if (newPage != 0) {
                Log.e("CFContactViewModel", "loading page $newPage")
                urlStringBuilder.append("&page=$newPage")
            }

            // Latitude and longitude are added only as a pair and, unlike the text filters below,
            // are not URL-encoded.
            if (!latitude.value.isNullOrBlank() && !longitude.value.isNullOrBlank()) {
                urlStringBuilder.append("&lat=${latitude.value}&lon=${longitude.value}")
            }

            if (!this@ContactViewModel.zip.value.isNullOrBlank()) {
                urlStringBuilder.append("&zip=${URLEncoder.encode(this@ContactViewModel.zip.value ?: "", "UTF-8")}")
            }

            if (!this@ContactViewModel.search.value.isNullOrBlank()) {
                urlStringBuilder.append("&search=${URLEncoder.encode(this@ContactViewModel.search.value ?: "", "UTF-8")}")
            }

            if (!this@ContactViewModel.allSpecialty.value.isNullOrBlank()) {
                urlStringBuilder.append("&allSpecialty=${URLEncoder.encode(this@ContactViewModel.allSpecialty.value ?: "", "UTF-8")}")
            }

            if (!this@ContactViewModel.city.value.isNullOrBlank()) {
                urlStringBuilder.append("&city=${URLEncoder.encode(this@ContactViewModel.city.value ?: "", "UTF-8")}")
            }

            // An insurance value of 0 (or null) means no insurance filter.
            if ((this@ContactViewModel.insurance.value ?: 0L) != 0L) {
                urlStringBuilder.append("&insurance=${this@ContactViewModel.insurance.value}")
            }

            val response = httpClient.get(urlStringBuilder.toString(), bodyHeaders)
            if (response?.code == 200) {
                val body = response.getJson()
                val t = body.getJSONArray("data")
                val contactPage = ContactPage<CFContact>()

                for (i in 0 until t.length()) {
                    val rp = t.getJSONObject(i)
                    contactPage.items.add(CFContact(rp))
                }

                // org.json getInt throws JSONException if count, page or limit is missing, and
                // nothing in this method catches it.
                contactPage.count = body.getInt("count")
                contactPage.page = body.getInt("page")
                contactPage.limit = body.getInt("limit")

                contactPage
            } else {
                Log.e("CFContactViewModel", "FAIL: ${response?.code} : ${response?.message} : ${response?.body}")
                ContactPage<CFContact>()
            }
        }

        applyPage(result, newPage)
    }

    /**
     * Set loading back to false first, so the view stops showing progress even when the page came
     * back empty after a failed request.
     */
    private fun applyPage(result: ContactPage<CFContact>, newPage: Int) {
        this.loading.value = false

        Log.e("CFContactViewModel", "loadPage: $newPage result.count: ${result.count} result.limit: ${result.limit} result.page: ${result.page}")
        // Pages 0 and 1 replace the whole list. Later pages are appended in place, and the same
        // list is reassigned so observers are notified of the change.
        if (newPage < 2) {
            this.contacts.value = result.items
        }
        else {
            this.contacts.value?.addAll(result.items);
            this.contacts.value = this.contacts.value;
        }
        this.count.value = result.count
        this.page.value = result.page
        // Rows fetched so far, based on page size 25 (page 3 gives 75). The value only grows;
        // requery and resetFields set it back to 0.
        val nc = (page.value ?: 0) * 25
        if (nc > (downloadCount.value ?: 0)) {
            this.downloadCount.value = nc
        }
        // For example, a count of 60 with a limit of 25 gives ceil(2.4) = 3 pages.
        this.pageCount = ceil(result.count.toDouble() / result.limit).toInt();
        Log.e("CFAuthViewModel", "pages: ${pageCount}, nc: $nc downloadCount.value: ${this.downloadCount.value}")
    }

    /**
     * clear the selected contact record.
     */
    fun clearSelected() {
        // Only the contact and selectedId are cleared; image keeps its last bitmap.
        this.selected.value = CFContact()
        this.selectedId = 0
    }

    /**
     * Get a contact record for display.
     */
    fun getIndividual(id: Long) {
        // The result arrives asynchronously through selected and image.
        viewModelScope.launch { loadIndividual(id) }
    }

    /**
     * Get the next page of directory entries, if any.
     */
    fun getNextPage() {
        // For example, with page 2 and pageCount 3 it loads page 3; once page reaches 3 nothing
        // more is requested. A null page is treated as 1 for the comparison.
        var nxt = this.page.value ?: 1
        if (nxt < this.pageCount && !isPageLoading) {
            isPageLoading = true
            viewModelScope.launch {
                try {
                    loadList(this@ContactViewModel.page.value?.plus(1) ?: 0)
                } finally {
                    isPageLoading = false
                }
            }
        }
    }

    /**
     * Reset the paging counters and fetch the first page of results.
     */
    fun requery() {
        // The filters are left as they are, so the new first-page query uses the current search
        // settings and replaces contacts.
        this.page.value = 0
        this.count.value = 0
        this.downloadCount.value = 0

        viewModelScope.launch { loadList() }
    }

    /**
     * Clears every filter and paging counter and sets loading to true, but does not start a load;
     * call requery to fetch with the cleared filters.
     */
    fun resetFields() {
        this.latitude.value = ""
        this.longitude.value = ""
        this.zip.value = ""
        this.allSpecialty.value = ""
        this.insurance.value = (0).toLong()
        this.city.value = ""
        this.search.value = ""
        this.page.value = 0
        this.count.value = 0
        this.downloadCount.value = 0
        this.loading.value = true
    }

    companion object {
    }
}
