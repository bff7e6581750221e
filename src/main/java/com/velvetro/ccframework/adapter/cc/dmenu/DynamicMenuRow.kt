package com.velvetro.ccframework.adapter.cc.dmenu

/**
 * One row of a dynamic menu: a section header, an element or a section footer.
 */
interface DynamicMenuRow {
    /**
     * Each row is exactly one of HEADER, ROW or FOOTER.
     */
    val rowType: RowType
    val id: Long
    val rowTag: String
    val rowTitle: String

    enum class RowType {
        HEADER, ROW, FOOTER
    }
}
