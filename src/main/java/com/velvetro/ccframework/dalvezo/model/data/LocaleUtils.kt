package com.velvetro.ccframework.dalvezo.model.data

import java.util.Locale

/**
 * Turns a locale string such as "en", "en_US", "es-US" or "" into a Locale.
 */
object LocaleUtils {
    fun toLocale(str: String): Locale {
        val parts = str.split('_', '-')
        return when (parts.size) {
            1 -> Locale(parts[0])
            2 -> Locale(parts[0], parts[1])
            else -> Locale(parts[0], parts[1], parts.subList(2, parts.size).joinToString("_"))
        }
    }
}
