/*
 * Fetches city names for the configured access group and exposes them as LiveData, along with a
 * selection index and a selected city. The first read of cityList starts a single fetch:
 * loadCities authorizes and calls the API on the IO dispatcher, then sets the list back on the
 * main thread.
 */
package cyvotec

import android.app.Application
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.notification.HttpClient
import com.velvetro.cfframework.model.CFCity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CFCityViewModel(application: Application) : CFAuthViewModel(application) {
    val endpoint = "facility/city-list"

    companion object {
    }

    val cityLiveData = MutableLiveData<CFCity>()
    val selectedIndexLiveData = MutableLiveData<Int>()
    // Starts loading the list on first access
    val cityList by lazy {
        // The lazy delegate runs this block only once, so later reads of cityList return the same
        // LiveData and never fetch again.
        MutableLiveData<List<CFCity>>().also { liveData ->
            viewModelScope.launch {
                loadCities()
            }
        }
    }

    init {
        resetState()
    }

    fun resetState() {
        selectedIndexLiveData.value = -1
        cityLiveData.value = CFCity()
    }

    private suspend fun loadCities() {
        var cities: List<CFCity> = emptyList()
        withContext(Dispatchers.IO) {
            // authorize() must finish before the headers are built, because the Bearer value reads
            // authorizationToken.
            authorize()
            val httpClient = HttpClient(apiServerBaseValue)
            val headers = mapOf<String?, String?>(
                Pair("Accept", "application/json"),
                Pair("authorization", "Bearer ${this@CFCityViewModel.authorizationToken?.access_token}")
            )
            val response = httpClient.get("$endpoint?ac_group=$acGroup", headers)
            cities = if (response?.code == 200) {
                val jsonArray = response.getJson().getJSONArray("data")
                val emp = mutableListOf<CFCity>()
                for (i in 0 until jsonArray.length()) {
                    val name = jsonArray.getString(i)
                    // Blank entries are dropped, so data ["A", " ", "B"] gives two cities.
                    if (name.isNotBlank()) {
                        emp.add(CFCity(name))
                    }
                }
                emp.toList()
            } else {
                Log.e(
                    "CFCityViewModel",
                    "FAIL: ${response?.code} : ${response?.message} : ${response?.body}"
                )
                emptyList()
            }
        }
        // This assignment runs after withContext returns, so it is back on viewModelScope's main
        // dispatcher, where setting value is allowed. A failed request sets an empty list here.
        cityList.value = cities
    }
}
