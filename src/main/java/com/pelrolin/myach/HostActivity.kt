/*
 * Specializes the shared host activity for this app by reporting a fixed version name, supplying
 * its content view factory and opening a tile menu as the landing screen.
 */
package com.pelrolin.myach

import com.velvetro.acframework.fragment.ViewFactory

import app.menu.TileMenuFragment
import app.host2.CCViewFactory

class HostActivity : app.host2.CCHostActivity() {
    override fun getAppVersionName(): String {
        return HostActivity.VERSION_NAME
    }

    override fun createContentFragment(): ViewFactory {
        return CCViewFactory(this)
    }

    override fun showLandingMenu() {
        navigateRoot(TileMenuFragment())
    }

    companion object {
        const val VERSION_NAME = "4.6.10"
    }
}
