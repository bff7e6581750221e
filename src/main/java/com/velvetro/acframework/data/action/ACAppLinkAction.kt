package com.velvetro.acframework.data.action

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import app.host.HostActivity

class ACAppLinkAction(host:HostActivity):ACAction(host, ACTION_TYPE_APP_LINK) {
    //Android Application Url, opened first by execute()
    var androidUrl: String? = null

    //ID of Android App on Google Play Store, used to launch the app
    var androidPackageName: String? = null

    //iOS Custom Scheme for Launching App
    var iosUrl: String? = null

    //iOS App ID
    var iosAppId: String? = null

    //Backup Web Url
    var url: String? = null

    //Opens the Play Store page of the app.androidPackageName
    private fun launchMarket():Boolean{
        var success = false
        // Without a package name there is no store page to open.
        if(androidPackageName == null) {
            success = false
        }
        else{
            try{
                val marketIntent = Intent(Intent.ACTION_VIEW)
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                marketIntent.data = Uri.parse("market://details?id=$androidPackageName")
                host.startActivity(marketIntent)
                success = true
            }
            catch (e: Exception){
                // Shows the failure to the user as well as returning false.
                toast("" + e.message)
            }
        }

        return success
    }

    //Opens the app if installed, otherwise will return false
    private fun openApp(): Boolean {
        if(androidPackageName == null) {
            return false
        }
        var success = false
        val pm = host.packageManager
        try {
            // Returns null when the package has no launcher activity, which leaves success false.
            var launchIntent = pm.getLaunchIntentForPackage(androidPackageName!!)
            if (launchIntent != null) {
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                host.startActivity(launchIntent)
                success = true
            }
        }
        catch (anfe: ActivityNotFoundException) {

        }
        return success
    }

    /**
     * Fallback order: androidUrl, installed app, web url, then Play Store; the first success
     * returns true.
     */
    override fun execute(): Boolean {

        return try {
            // A null or unresolvable androidUrl makes startActivity throw, which drives the
            // fallbacks.
            val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse(androidUrl))
            host.startActivity(myIntent)
            true
        }
        catch (e: Exception) {
            try{
                //try launching the installed app
                if(openApp())
                    return true
            }
            catch (e: Exception){

            }
            try{
                // Reuses the open-URL action so a null or unopenable url just returns false.
                val action = ACOpenURLAction(host)
                action.url = url
                if(action.execute())
                    return true
            }
            catch (e: Exception){

            }
            try{
                if(launchMarket())
                    return true
            }
            catch (e: Exception){

            }
            false
        }
    }

    companion object {
        const val ACTION_TYPE_APP_LINK = "appLink"
    }
}
