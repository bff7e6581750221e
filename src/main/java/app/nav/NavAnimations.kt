/*
 * Holds the four animation resource ids used when a fragment is shown or removed in a given
 * NavMode, either chosen from the mode or passed in directly. hasAnimations tells callers whether
 * any of the four differs from AnimIds.none.
 */
package app.nav

import app.host.AnimIds
import com.velvetro.acframework.fragment.BaseFragment

class NavAnimations {
    val navMode: BaseFragment.NavMode
    val enterAnimation: Int
    val exitAnimation: Int
    val enterDismissAnimation: Int
    val exitDismissAnimation: Int

    constructor(navMode: BaseFragment.NavMode)
    {
        this.navMode = navMode
        // ROOT uses none for all four ids. PUSH animates both sides of push and pop. PRESENT and
        // PRESENT_OVERLAY animate only the incoming fragment on present and the outgoing one on
        // dismiss, and the overlay uses the platform fade animators.
        when (navMode) {
            BaseFragment.NavMode.ROOT -> {
                enterAnimation = AnimIds.none
                exitAnimation = AnimIds.none
                enterDismissAnimation = AnimIds.none
                exitDismissAnimation = AnimIds.none
            }
            BaseFragment.NavMode.PUSH -> {
                enterAnimation = AnimIds.pushEnter                  // push(enter)
                exitAnimation = AnimIds.pushExit                    // push(exit)
                enterDismissAnimation = AnimIds.pushEnterDismiss    // pop(enter)
                exitDismissAnimation = AnimIds.pushExitDismiss      // pop(exit)
            }
            BaseFragment.NavMode.PRESENT -> {
                enterAnimation = AnimIds.presentEnter           // present(enter)
                exitAnimation = AnimIds.none
                enterDismissAnimation = AnimIds.none
                exitDismissAnimation = AnimIds.presentExitDismiss   // dismiss(exit)
            }
            BaseFragment.NavMode.PRESENT_OVERLAY -> {
                enterAnimation = android.R.animator.fade_in     // present(enter)
                exitAnimation = AnimIds.none
                enterDismissAnimation = AnimIds.none
                exitDismissAnimation = android.R.animator.fade_out // dismiss(exit)
            }
            else -> {
                enterAnimation = 0
                exitAnimation = 0
                enterDismissAnimation = 0
                exitDismissAnimation = 0
            }
        }
    }

    /**
     * Copies the ids as given, with no check that they suit the mode.
     */
    constructor(
        navMode: BaseFragment.NavMode,
        enterAnimation: Int,
        exitAnimation: Int,
        enterDismissAnimation: Int,
        exitDismissAnimation: Int) {

        this.navMode = navMode
        this.enterAnimation = enterAnimation
        this.exitAnimation = exitAnimation
        this.enterDismissAnimation = enterDismissAnimation
        this.exitDismissAnimation = exitDismissAnimation
    }

    val hasAnimations: Boolean
        get() = enterAnimation != AnimIds.none ||
                exitAnimation != AnimIds.none ||
                enterDismissAnimation != AnimIds.none ||
                exitDismissAnimation != AnimIds.none
}
