package onboarding

import androidx.core.text.HtmlCompat

/**
 * Turns the markup of an onboarding page message (HTML tags and entities) into styled text for a
 * TextView. A null message gives empty text.
 */
class MessageFormatter {

    fun format(message: String?): CharSequence {
        if (message == null) {
            return ""
        }
        // Legacy mode puts two newlines between block elements, such as paragraphs, in the styled
        // text.
        return HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
}
