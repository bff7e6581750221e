/*
 * Loads bitmaps by relative name and puts them on ImageViews, preferring a file under the app's
 * files directory and otherwise the bundled asset. Decoded bitmaps are kept in one LruCache keyed
 * by that name. getBitmap and setBitmapFromCache share this cache, and whichever runs first
 * creates it. setImage sends numeric names to drawable resources and every other name through the
 * cache, adding ".png" when no image extension is present.
 */
package app.util

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream

object ImageUtil {
    private val logTag = "ACImageUtil"
    /**
     * Stays null until the first load. LruCache's default sizeOf counts each entry as one, so the
     * limit is a number of bitmaps, e.g. 128 for a memoryClass of 256.
     */
    private var cache: LruCache<String, Bitmap>? = null

    /**
     * Returns the cached bitmap when there is one; otherwise decodes the image and caches it. A
     * file under filesDir that exists but fails to decode gives null without trying the asset. A
     * null result is not cached, so the next call tries again.
     */
    fun getBitmap(ctx: Context?, fileName: String?): Bitmap? {
        if ((ctx == null) || (fileName == null)) {
            Log.e(logTag, "getBitmap: ctx, or filename was null")
            return null
        }

        if (cache == null) {
            val activityManager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            cache = LruCache(activityManager.memoryClass / 2)
        }

        var retVal = cache?.get(fileName)
        if (retVal == null) {
            try {
                // Files written by the app take precedence over bundled assets
                retVal = try {
                    // Opening a missing file throws, which sends the lookup to the asset of the
                    // same name; an asset open error reaches the outer catch and leaves the result
                    // null.
                    val fis = FileInputStream(File(ctx.filesDir, fileName))
                    BitmapFactory.decodeStream(fis)
                } catch (e: Exception) {
                    val assets = ctx.resources.assets
                    BitmapFactory.decodeStream(BufferedInputStream(assets.open(fileName)))
                }

                System.gc()
                if (retVal != null) {
                    cache?.put(fileName, retVal)
                }
            } catch (t: Exception) {
                t.printStackTrace()
            }
        }
        return retVal
    }

    /**
     * Returns false when the context or view is null, or when the id yields no drawable.
     */
    private fun setDrawableFromResource(ctx: Context?, id: Int, iv: ImageView?): Boolean {
        if (ctx != null) {
            val drawable = ResourcesCompat.getDrawable(ctx.resources, id, null)
            if (drawable != null && iv != null) {
                iv.setImageDrawable(drawable)
                return true
            }
        }
        return false
    }

    fun setImage(ctx: Context?, fileName: String?, iv: ImageView, adjustViewBounds: Boolean = true): Boolean {
        if ((fileName == null) || fileName.isEmpty()) {
            return false
        }

        var ffileName = fileName
        // Names without an image extension are tried as resource ids first
        if (!ffileName.endsWith(".png") && !ffileName.endsWith(".jpg")) {
            try {
                // For example "42" is treated as a resource id and its result is returned as is,
                // with no file lookup, while "logo" becomes "logo.png" and "photo.jpg" is used
                // unchanged.
                val id = ffileName.toInt()
                return setDrawableFromResource(ctx, id, iv)
            } catch (ignore: NumberFormatException) {
                ffileName += ".png"
            }
        }
        return setBitmapFromCache(ctx, ffileName, iv, adjustViewBounds)
    }

    /**
     * A cache hit is applied directly. On a miss, the same filesDir-then-asset decode as in
     * getBitmap runs, and any failure, including a missing asset, returns false without logging.
     */
    private fun setBitmapFromCache(ctx: Context?, fileName: String?, iv: ImageView?, adjustViewBounds: Boolean): Boolean {
        if ((ctx == null) || (fileName == null) || (iv == null)) {
            Log.e(logTag, "setDrawableFromCache: ctx, filename or imageview was null")
            return false
        }

        if (cache == null) {
            val activityManager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            cache = LruCache(activityManager.memoryClass / 2)
        }

        var retVal = cache?.get(fileName)
        if (retVal != null) {
            iv.adjustViewBounds = adjustViewBounds
            iv.setImageBitmap(retVal)
            return true
        }

        try {
            retVal = try {
                BitmapFactory.decodeStream(FileInputStream(File(ctx.filesDir, fileName)))
            } catch (e: Exception) {
                val assets = ctx.resources.assets
                BitmapFactory.decodeStream(BufferedInputStream(assets.open(fileName)))
            }

            System.gc()
            if (retVal != null) {
                cache?.put(fileName, retVal)
                iv.adjustViewBounds = adjustViewBounds
                iv.setImageBitmap(retVal)
                return true
            }
        } catch (ignore: Exception) {
        }
        return false
    }
}
