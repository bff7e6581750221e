package com.velvetro.ccframework.mustache

/**
 * Base of the Mustache template models; templates read the style through style or mustacheStyle.
 */
open class MustacheModel {
    /**
     * These are independent fields: setting style does not set mustacheStyle, and setting
     * mustacheStyle does not set style.
     */
    var style: MustacheStyle? = null
    var mustacheStyle: MustacheStyle? = null
}
