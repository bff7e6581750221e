/*
 * Backs a specialty picker. It holds the specialty list, the selected index and the selected
 * specialty. The list is fetched only when specialtyList is first read, directly or through
 * specialties(). A coroutine then authorizes, GETs the specialty-list endpoint with a bearer token
 * and the acGroup query, and sets the parsed list. The selection values are reset by init(), which
 * the constructor runs and callers can run again.
 */
package cyvotec

import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.notification.HttpClient
import com.velvetro.cfframework.model.CFSpecialty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SpecialtyViewModel(application: Application) : CFAuthViewModel(application) {
    val endpoint = "contact/specialty-list"

    companion object {
    }

    val specialtyLiveData = MutableLiveData<CFSpecialty>()
    val selectedIndexLiveData = MutableLiveData<Int>()
    // Starts loading the list on first access
    val specialtyList by lazy {
        MutableLiveData<List<CFSpecialty>>().also { liveData ->
            viewModelScope.launch {
                loadSpecialties()
            }
        }
    }

    init {
        init()
    }

    fun init() {
        // An index of -1 means no specialty is selected.
        selectedIndexLiveData.value = -1
        // A fresh CFSpecialty stands for "nothing chosen", so observers never get a null
        // specialty.
        specialtyLiveData.value = CFSpecialty()
    }

    fun specialties(): LiveData<List<CFSpecialty>> {
        return specialtyList
    }

    fun selectedIndex(): MutableLiveData<Int> {
        return selectedIndexLiveData
    }

    fun selectedSpecialty(): MutableLiveData<CFSpecialty> {
        return specialtyLiveData
    }

    private suspend fun loadSpecialties() {
        var specialties: List<CFSpecialty> = emptyList()
        // Authorization and the request run on the IO dispatcher. The result is set only after
        // withContext returns, back on the dispatcher viewModelScope launched on, because
        // LiveData.value must be set on the main thread.
        withContext(Dispatchers.IO) {
            authorize()
            val httpClient = HttpClient(apiServerBaseValue)
            val headers = mapOf<String?, String?>(
                Pair("Accept", "application/json"),
                Pair("authorization", "Bearer ${this@SpecialtyViewModel.authorizationToken?.access_token}")
            )
            // acGroup comes from the base view model and selects which group's specialties the
            // server returns.
            val response = httpClient.get("$endpoint?ac_group=$acGroup", headers)
            // Only status 200 is parsed. Any other status, or a null response, is logged and gives
            // an empty list, so observers still get a value.
            specialties = if (response?.code == 200) {
                val jsonArray = response.getJson().getJSONArray("data")
                val emp = mutableListOf<CFSpecialty>()
                for (i in 0 until jsonArray.length()) {
                    val jsonObj = jsonArray.getJSONObject(i)
                    emp.add(CFSpecialty(jsonObj))
                }
                emp.toList()
            } else {
                Log.e(
                    "SpecialtyViewModel",
                    "FAIL: ${response?.code} : ${response?.message} : ${response?.body}"
                )
                emptyList()
            }
        }
        // Set once for each fetch. The lazy block runs only once, so no later fetch happens.
        specialtyList.value = specialties
    }
}
