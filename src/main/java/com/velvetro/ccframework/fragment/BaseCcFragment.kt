/*
 * Gives each cc fragment a typed handle to its host activity, and routes icon setup and analytics
 * calls through it. The handle is filled in onAttach by casting acHost, so the icon and event
 * helpers do nothing before attach, or when the host is some other activity. Icon setup takes two
 * steps: the public applyIcon picks a font from the glyph name's prefix, then the private overload
 * sets that typeface and asks the host for the glyph text.
 */
package com.velvetro.ccframework.fragment

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.TextView
import com.velvetro.acframework.fragment.BaseFragment
import app.host2.CCHostActivity

open class BaseCcFragment : BaseFragment() {
    companion object {
        private const val TAG = "CCBaseFragment"
    }

    /**
     * Null before attach and whenever acHost is not a CCHostActivity; every helper here reaches it
     * through a safe call, so in that case the helpers silently do nothing.
     */
    protected var ccHost: CCHostActivity? = null

    /**
     * On an unknown font name it logs and returns before touching the view, so the view's typeface
     * and text stay unchanged.
     */
    private fun applyIcon(view: TextView, fontName: String, characterName: String) {
        ccHost?.let { host ->
            // font family code passed to getIconGlyph
            val typeCode: Int

            when(fontName) {
                "fontawesome" -> {
                    typeCode = 2000
                    view.typeface = host.iconTypefaces?.getTypeface("fontawesome")
                }
                "ionicons" -> {
                    typeCode = 2001
                    view.typeface = host.iconTypefaces?.getTypeface("ionicons")
                }
                "ac-medical-font" -> {
                    typeCode = 2002
                    view.typeface = host.iconTypefaces?.getTypeface("ac-medical-font")
                }
                else -> {
                    Log.e("ACBAseFragment", "invalid fontName $fontName")
                    return
                }
            }

            view.text = host.getIconGlyph(typeCode, characterName)
        }
    }

    fun applyIcon(view: TextView?, characterName: String) {
        if (view != null) {
            val fontName: String

            // Example: "ion-home" matches the second prefix, so the view gets the ionicons
            // typeface and type code 2001, and the full name, prefix included, goes to
            // getIconGlyph. A name with none of the three prefixes is logged and the view is left
            // as it was.
            when {
                characterName.startsWith("fa-") -> {
                    fontName = "fontawesome"
                }

                characterName.startsWith("ion-") -> {
                    fontName = "ionicons"
                }

                characterName.startsWith("ac-") -> {
                    fontName = "ac-medical-font"
                }

                else -> {
                    Log.e("ACBAseFragment", "invalid characterName: $characterName")
                    return
                }
            }

            applyIcon(view, fontName, characterName)
        }
    }

    protected fun firebaseEvent(name: String?, vararg values: Pair<String, String>) {
        if (name != null) {
            ccHost?.logEvent(name, *values)
        } else {
            Log.e(TAG, "NAME WAS NULL for firebaseEvent!")
        }
    }

    /**
     * A null screen name is passed on as an empty string rather than being skipped.
     */
    protected fun firebaseScreenView(s: String?) {
        ccHost?.setCurrentScreen(s.orEmpty())
    }

    override fun onAttach(context: Activity) {
        super.onAttach(context)

        // Both onAttach overloads repeat the same steps, so the handle and the title are set
        // whichever one the platform calls. A title set earlier is kept; only a blank one is
        // replaced, by the show-view action's title or by an empty string when there is none.
        ccHost = acHost as? CCHostActivity

        if(title.isBlank()) {
            title = showViewAction?.title.orEmpty()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        ccHost = acHost as? CCHostActivity

        if(title.isBlank()) {
            title = showViewAction?.title.orEmpty()
        }
    }
}
