/*
 * Fetches insurance entries for the configured access group and exposes them as LiveData, along
 * with a selection index and a selected insurance. The first read of insuranceList starts a single
 * fetch: loadInsurances authorizes and calls the API on the IO dispatcher, then sets the list back
 * on the main thread.
 */
package cyvotec

import android.app.Application
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.notification.HttpClient
import com.velvetro.cfframework.model.CFInsurance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CFInsuranceViewModel(application: Application) : CFAuthViewModel(application) {
    val endpoint = "contact/insurance-list"

    companion object {
    }

    val insuranceLiveData = MutableLiveData<CFInsurance>()
    val selectedIndexLiveData = MutableLiveData<Int>()
    // Starts loading the list on first access
    val insuranceList by lazy {
        MutableLiveData<List<CFInsurance>>().also { liveData ->
            viewModelScope.launch {
                loadInsurances()
            }
        }
    }

    init {
        resetState()
    }

    fun resetState() {
        // -1 is the initial index. init calls this before any list is loaded, and callers can call
        // it again to restore these defaults.
        selectedIndexLiveData.value = -1
        insuranceLiveData.value = CFInsurance()
    }

    private suspend fun loadInsurances() {
        var insurances: List<CFInsurance> = emptyList()
        withContext(Dispatchers.IO) {
            authorize()
            val httpClient = HttpClient(apiServerBaseValue)
            val headers = mapOf<String?, String?>(
                Pair("Accept", "application/json"),
                Pair("authorization", "Bearer ${this@CFInsuranceViewModel.authorizationToken?.access_token}")
            )
            val response = httpClient.get("$endpoint?ac_group=$acGroup", headers)
            // A null response or any status other than 200 is logged and gives an empty list, so
            // observers still receive a list.
            insurances = if (response?.code == 200) {
                val jsonArray = response.getJson().getJSONArray("data")
                val emp = mutableListOf<CFInsurance>()
                for (i in 0 until jsonArray.length()) {
                    // Each data element is a JSON object handed whole to CFInsurance, giving one
                    // entry per element with none skipped.
                    val jsonObj = jsonArray.getJSONObject(i)
                    emp.add(CFInsurance(jsonObj))
                }
                emp.toList()
            } else {
                Log.e(
                    "CFInsuranceViewModel",
                    "FAIL: ${response?.code} : ${response?.message} : ${response?.body}"
                )
                emptyList()
            }
        }
        insuranceList.value = insurances
    }
}
