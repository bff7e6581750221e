package app.notification

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.host.HostActivity

/**
 * Quick extension function to check whether a user has given this app access to Location Services.
 * Returns `true` if both coarse and fine location are granted.
 */
fun HostActivity.hasLocationPermission(): Boolean {
    val coarse = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION")
    val fine = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
    // Both permissions must be granted; coarse access alone returns false.
    return ((coarse == PackageManager.PERMISSION_GRANTED) && (fine == PackageManager.PERMISSION_GRANTED))
}
