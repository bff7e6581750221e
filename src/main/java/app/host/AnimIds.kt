/*
 * Gives each animation resource a camel-case name for use as a fragment transition. The resources
 * are listed in R.anim; @JvmField makes each one a plain static field for Java callers, so they
 * read it as AnimIds.fadeIn and not through a getter. No state is kept.
 */
package app.host

import com.pelrolin.myach.R

/** Fragment transition animations; [none] is no animation. */
object AnimIds {
    /**
     * A compile-time constant, so it is inlined at each use, unlike the other fields.
     */
    const val none = 0
    /**
     * These are read from the generated R class when the object is first used, so they are not
     * declared const.
     */
    @JvmField val drawerIn = R.anim.drawer_in
    @JvmField val drawerOut = R.anim.drawer_out
    @JvmField val fadeIn = R.anim.fade_in
    @JvmField val fadeOut = R.anim.fade_out
    @JvmField val hold = R.anim.hold
    @JvmField val overlayEnter = R.anim.overlay_enter
    @JvmField val overlayExit = R.anim.overlay_exit
    @JvmField val overlayHold = R.anim.overlay_hold
    @JvmField val overlayStay = R.anim.overlay_stay
    @JvmField val pageBackEnter = R.anim.page_back_enter
    @JvmField val pageBackExit = R.anim.page_back_exit
    @JvmField val pageForwardEnter = R.anim.page_forward_enter
    @JvmField val pageForwardExit = R.anim.page_forward_exit
    @JvmField val presentEnter = R.anim.present_enter
    @JvmField val presentExitDismiss = R.anim.present_exit_dismiss
    @JvmField val pushEnter = R.anim.push_enter
    @JvmField val pushEnterDismiss = R.anim.push_enter_dismiss
    @JvmField val pushExit = R.anim.push_exit
    @JvmField val pushExitDismiss = R.anim.push_exit_dismiss
    @JvmField val rootEnter = R.anim.root_enter
    @JvmField val rootExit = R.anim.root_exit
    @JvmField val rootPopEnter = R.anim.root_pop_enter
    @JvmField val rootPopExit = R.anim.root_pop_exit
}
