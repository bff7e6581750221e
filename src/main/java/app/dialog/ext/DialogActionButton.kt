/*
 * Returns the dialog's action button for a WhichButton by its index, using library-internal
 * members the suppression permits.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.dialog.ext

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.internal.button.DialogActionButton

fun MaterialDialog.actionButtonOf(which: WhichButton): DialogActionButton = view.buttonsLayout!!.actionButtons[which.index]
