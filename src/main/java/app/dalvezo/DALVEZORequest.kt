package app.dalvezo

import app.auth2.AuthClient
import com.velvetro.acframework.data.auth.ACAuthorizationToken

/**
 * Authorizes against the auth server of the AuthClient and reports the outcome to the callback:
 * a result code, the authorization token (null on failure) and an error message (null on success).
 */
class DALVEZORequest {

    /**
     * With no callback set, execute still runs but its outcome is dropped.
     */
    private var callback: ((Long, ACAuthorizationToken?, String?) -> Unit)? = null

    fun setCallback(callback: (rval: Long, atzToken: ACAuthorizationToken?, err: String?) -> Unit) {
        this.callback = callback
    }

    suspend fun execute(client: AuthClient) {
        val token = try {
            // The path is added by plain concatenation, so authServerBase must end with "/".
            client.authorize(client.environment.authServerBase + "authorize")
        } catch (e: Exception) {
            callback?.invoke(API_IMPLEMENTATION_CODE_FAILURE, null, e.message)
            // Returning here makes the callback fire only once per execute.
            return
        }
        if (token == null) {
            callback?.invoke(API_RESP_CODE_FAILURE, null, client.errorMessage)
        } else {
            callback?.invoke(API_RESP_CODE_SUCCESS, token, null)
        }
    }

    companion object {
        const val API_RESP_CODE_SUCCESS = 1000L
        const val API_RESP_CODE_FAILURE = 5000L
        const val API_IMPLEMENTATION_CODE_FAILURE = 6000L
    }
}
