package app.util2

/**
 * The selected contact as ContactSelector stores it: contact id, view template id and label.
 */
data class SelectedContact(
    val contactId: String?,
    val templateId: String?,
    val label: String?
) {
    /**
     * Aliases contactId and templateId under the names callers read; both may be null.
     */
    fun getId(): String? = contactId

    fun getTemplate(): String? = templateId
}
