/*
 * Reads the cf_env.json config asset once at construction, passes its authServerBase and
 * apiServerBase to the inherited setters, and keeps additional.ac_group for subclasses.
 */
package cyvotec

import android.app.Application
import android.util.Log
import app.auth.AuthViewModel

open class CFAuthViewModel(application: Application) : AuthViewModel(application) {
    private val configFileName = "cf_env.json"
    protected val acGroup: String

    companion object {
    }

    init{
        val config = this.readJsonAsset("config", configFileName, "")
        // Each lookup has its own try, so a null config, a missing key or a parse error is logged
        // and gives an empty string for that value only, without stopping the other lookups.
        setAuthServerBase(try {
            config?.getString("authServerBase") ?: ""
        } catch (e: Exception) {
            Log.e("CFAuthViewModel", "Could not get authServerBase from $configFileName")
            ""
        })
        setApiServerBase(try {
            config?.getString("apiServerBase") ?: ""
        } catch (e: Exception) {
            Log.e("CFAuthViewModel", "Could not get apiServerBase from $configFileName")
            ""
        })
        acGroup = try {
            config?.getJSONObject("additional")?.getString("ac_group") ?: ""
        } catch (e: Exception) {
            Log.e("CFAuthViewModel", "Could not get additional.acgroup from $configFileName")
            ""
        }
    }
}
