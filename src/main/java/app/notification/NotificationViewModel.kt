/*
 * Holds the missed notifications for the UI as LiveData, filled once when the view model is
 * created. The init coroutine authorizes first. Only with a non-null, unexpired token does it
 * register the device and parse the registration response. Otherwise notifications never receives
 * a value.
 */
package app.notification

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.velvetro.acframework.data.ACNotification
import kotlinx.coroutines.launch

class NotificationViewModel (app: Application) : AndroidViewModel(app){
    private val mutableNotifications = MutableLiveData<List<ACNotification>>()
    /**
     * Exposes the same object under the read-only type, so only this class can set values.
     */
    val notifications = mutableNotifications as LiveData<List<ACNotification>>

    init {
        viewModelScope.launch {
            val token = authorizeWithPush(app.applicationContext)
            // Make sure your obtain token is still current
            val client = createClient(app.applicationContext)
            if(token != null && token.shouldntHaveExpired()) {
                val postResp = registerWithPush(client, app.applicationContext, token)
                // viewModelScope runs on the main thread, so the value can be assigned directly
                // rather than posted.
                mutableNotifications.value = parseResponse(postResp)
            }
        }
    }
}
