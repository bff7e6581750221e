/*
 * Shows a feedback form with optional name, phone and email fields and a required message, and
 * turns it into an email when the send control is pressed. onCreateView looks up the views, stores
 * them in the nullable fields and wires the listeners. It uses the ccHost handle that
 * BaseCcFragment fills during onAttach, which the fragment lifecycle runs first. The send click
 * reads the fields through textOrNull, builds an HTML-style body and a subject from the app name
 * and version, and hands both to an ACSendEmailAction, along with any recipient given through
 * setExtraRecipient. If the host is not a CCHostActivity, the title, icons and click listeners are
 * never set up.
 */
package com.velvetro.ccframework.fragment

import android.content.pm.PackageManager
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.velvetro.acframework.data.action.ACSendEmailAction
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds

class FeedbackFragment : BaseCcFragment() {
    companion object

    private var nameInput: EditText? = null
    private var nameLabel: TextView? = null
    private var phoneInput: EditText? = null
    private var phoneLabel: TextView? = null
    private var emailInput: EditText? = null
    private var emailLabel: TextView? = null
    private var feedbackInput: EditText? = null

    private var sendLayout: LinearLayout? = null
    private var sendIcon: TextView? = null
    private var menuLayout: LinearLayout? = null
    private var menuIcon: TextView? = null
    private var focusTarget: LinearLayout? = null

    private var recipient: String? = null

    /**
     * Returns null for a missing view or empty text, so blank fields can be left out of the email.
     * Text made only of spaces is not empty and is returned as it stands.
     */
    private fun textOrNull(editText: EditText?): String? {
        // The check is true both for empty text and for a null receiver, because the safe call
        // then yields null, which is not false.
        if(editText?.text?.isEmpty() != false) {
            return null
        } else {
            return editText?.text?.toString()
        }
    }

    private fun onMenuClick(ccHost: CCHostActivity, view: View) {
        ccHost.reorderBackStack()
    }

    /**
     * Runs for any editor action from the feedback field. Moving focus to focusTarget takes focus
     * off the field, so CursorFocusListener hides its cursor, and the keyboard is then closed.
     * Returning false reports the action as not consumed.
     */
    private fun onFeedbackEditorAction(
        feedbackFragment: FeedbackFragment,
        feedbackEdit: EditText,
        view: TextView,
        actionId: Int,
        event: KeyEvent?
    ): Boolean {
        feedbackFragment.focusTarget?.requestFocus()
        feedbackFragment.acHost?.let { acHost -> acHost.hideKeyboard(acHost, feedbackEdit) }

        return false
    }

    private fun onSendClick(feedbackFragment: FeedbackFragment, ccHost: CCHostActivity, view: View) {
        val message = feedbackFragment.textOrNull(feedbackFragment.feedbackInput)

        // An empty message only shows a short toast; no event is logged and no email is built.
        if(message == null) {
            Toast.makeText(ccHost, ccHost.getString(StringIds.feedback_empty), Toast.LENGTH_SHORT).show()
        } else {
            // The analytics event is logged before the email action is built and run, so it is
            // recorded whether or not execute succeeds.
            feedbackFragment.firebaseEvent("send_feedback")

            val sendEmailAction = ACSendEmailAction(ccHost)
            val nameText = feedbackFragment.textOrNull(feedbackFragment.nameInput)
            val phoneText = feedbackFragment.textOrNull(feedbackFragment.phoneInput)
            val emailText = feedbackFragment.textOrNull(feedbackFragment.emailInput)
            val feedbackText = feedbackFragment.textOrNull(feedbackFragment.feedbackInput)

            // Example: name "Ann" with empty phone and email fields and the message "Hi" gives
            // "Name: Ann<br/><br/>Feedback: Hi". The feedback line is always last and has no
            // trailing breaks.
            var messageBody = ""
            if(nameText != null) {
                messageBody += "Name: $nameText<br/><br/>"
            }
            if(phoneText != null) {
                messageBody += "Phone: $phoneText<br/><br/>"
            }
            if(emailText != null) {
                messageBody += "Email: $emailText<br/><br/>"
            }
            messageBody += "Feedback: $feedbackText"

            // The subject is the app name, then the version name, then "Feedback". If the package
            // lookup throws NameNotFoundException, the version is dropped and the subject becomes
            // the app name followed by " Feedback".
            var subject = ccHost.getString(StringIds.app_name)
            try {
                val packageInfo = ccHost.packageManager.getPackageInfo(ccHost.packageName, 0)
                val versionName = packageInfo.versionName

                subject = "$subject $versionName Feedback"
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e("CCFragFeedback", "unable to get version name")
                subject = "$subject Feedback"
            }

            val extraRecipient = feedbackFragment.recipient

            // A recipient is added only when setExtraRecipient has stored a non-empty one;
            // otherwise no recipient is added here.
            if(!extraRecipient.isNullOrEmpty()) {
                sendEmailAction.addToRecipient(extraRecipient)
            }
            sendEmailAction.subject = subject
            sendEmailAction.message = messageBody
            sendEmailAction.execute()
        }
    }

    /**
     * Takes effect for any send click that comes after it, because onSendClick reads the field at
     * send time.
     */
    fun setExtraRecipient(extraRecipient: String) {
        recipient = extraRecipient
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(LayoutIds.fragment_feedback, container, false)

        nameInput = view.findViewById(ResIds.name_edit)
        nameLabel = view.findViewById(ResIds.name_label)
        phoneInput = view.findViewById(ResIds.phone_edit)
        phoneLabel = view.findViewById(ResIds.phone_label)
        emailInput = view.findViewById(ResIds.email_edit)
        emailLabel = view.findViewById(ResIds.email_label)
        feedbackInput = view.findViewById(ResIds.feedback_edit)

        menuLayout = view.findViewById(ResIds.menu_layout)
        menuIcon = view.findViewById(ResIds.menu_icon)
        sendLayout = view.findViewById(ResIds.send_layout)
        sendIcon = view.findViewById(ResIds.send_icon)
        focusTarget = view.findViewById(ResIds.focus_target)

        // Formats the phone number as the user types it, following the platform's phone formatting
        // rules.
        phoneInput?.addTextChangedListener(PhoneNumberFormattingTextWatcher())


        feedbackInput?.let { feedbackEdit ->
            feedbackEdit.imeOptions = EditorInfo.IME_ACTION_DONE
            feedbackEdit.setRawInputType(InputType.TYPE_CLASS_TEXT)
            feedbackEdit.onFocusChangeListener = CursorFocusListener()
            feedbackEdit.setOnEditorActionListener { view, actionId, event ->
                onFeedbackEditorAction(this, feedbackEdit, view, actionId, event)
            }
        }

        ccHost?.let { host ->
            title = host.getString(StringIds.title_feedback)

            menuIcon?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
            // 2000 is the same type code BaseCcFragment.applyIcon pairs with the fontawesome
            // typeface, so these glyphs match the font set on the line above.
            menuIcon?.text = host.getIconGlyph(2000, "fa-th")
            menuLayout?.setOnClickListener { view ->
                onMenuClick(host, view)
            }

            sendIcon?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
            sendIcon?.text = host.getIconGlyph(2000, "fa-paper-plane")
            sendLayout?.setOnClickListener { view ->
                onSendClick(this, host, view)
            }
        }

        return view
    }

    override fun onStart() {
        super.onStart()

        // Reports the screen view on every start. When ccHost is null, firebaseScreenView skips
        // its call as well.
        firebaseScreenView(ccHost?.getString(StringIds.screen_name_feedback))
    }

    /**
     * Shows the caret only while an EditText holds focus. It is attached only to the feedback
     * field.
     */
    private inner class CursorFocusListener: View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if(v is EditText) {
                v.isCursorVisible = hasFocus
            }
        }
    }
}
