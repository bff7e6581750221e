package app.dialog

import com.afollestad.materialdialogs.MaterialDialog

// calls every listener in order with the given dialog
internal fun List<(MaterialDialog) -> Unit>.invokeAll(dialog: MaterialDialog) {
    // Listeners run in list order; an exception from one stops the rest from being called.
    for (listener in this) {
        listener.invoke(dialog)
    }
}
