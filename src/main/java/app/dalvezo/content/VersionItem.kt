package app.dalvezo.content

import com.velvetro.ccframework.dalvezo.model.data.DALVEZODataVer

/**
 * Row payload of the API-version list: a label and the content version it stands for. The row of
 * the version the app runs is marked current (= selected).
 */
class VersionItem(private var label: String, val version: DALVEZODataVer) {

    private var current = false

    val title: String
        get() = label

    fun getLabel(): String {
        return label
    }

    fun setLabel(label: String) {
        this.label = label
    }

    fun isCurrent(): Boolean {
        return current
    }

    fun setCurrent(current: Boolean) {
        this.current = current
    }

    /**
     * Reads the same flag as isCurrent; there is no separate selection state, so marking a row
     * current also selects it.
     */
    fun isSelected(): Boolean {
        return current
    }
}
