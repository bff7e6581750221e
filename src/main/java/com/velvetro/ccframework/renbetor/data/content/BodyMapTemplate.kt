/*
 * Fills a template string's double-brace placeholders with theme colors, localized labels,
 * body-area JSON and a map height factor. The constructor reads the host's colors and strings
 * once, so render can be called repeatedly on template text. The screen size passed in picks the
 * height value, which is substituted last.
 */
package com.velvetro.ccframework.renbetor.data.content

import app.host2.CCHostActivity
import host.R

/**
 * The host is read only during init; only the screen size is kept for use in render.
 */
class BodyMapTemplate(private val deviceAspectRatio: CCHostActivity.ScreenSize, host: CCHostActivity) {

    companion object

    /**
     * This value always stays as written here, as do faceColor, bodyColor and
     * buttonHighlightTextColor; the init block overwrites the other colors.
     */
    private val highlightColor = "#fff"

    private val faceColor = "#024379"

    private val bodyColor = "#0275d8"

    private var textColor = "#333092"


    private var buttonTextColor = "#FFFFFF"
    private var buttonBgColor = "#333092"
    private val buttonHighlightTextColor = "#FFFFFF"
    private var buttonHighlightBgColor = "#201673"

    private var zoomColor = "#333092"
    private var zoomHighlightColor = "#333092"

    /**
     * These label defaults are replaced in init by the host's string resources.
     */
    private var skinLabel = "Skin"

    private var selectBodyAreaLabel = "Select a Body Area"
    private var selectHeadAreaLabel = "Select a Head Area"
    private var headLabel = "'Head'"

    private var bodyAreaName = ""

    init {

        textColor = host.getHtmlColor("contentText")

        buttonTextColor = host.getHtmlColor("primaryContrast")
        buttonBgColor = host.getHtmlColor("primary")
        buttonHighlightBgColor = host.getHtmlColor("darkPrimary")
        zoomColor = host.getHtmlColor("primary")

        zoomHighlightColor = host.getHtmlColor("darkPrimary")

        skinLabel = host.getString(R.string.label_skin)

        selectBodyAreaLabel = host.getString(R.string.label_select_body_area)
        selectHeadAreaLabel = host.getString(R.string.label_select_head_area)
        headLabel = host.getString(R.string.label_head)

        // If the locale helper is null or returns null, the "{{ bodyarea1 }}" placeholder is
        // replaced with an empty string.
        bodyAreaName = host.getLocaleHelper()?.getBodyAreaJson() ?: ""
    }

    fun render(inStr: String?): String? {

        // A null template gives a null result rather than an empty string.
        if (inStr == null) return null

        // Each replace is case-sensitive and replaces every occurrence, so placeholders must match
        // exactly, with one space inside each brace pair; "{{head}}" would be left unchanged.
        val t = inStr
                .replace("{{ homunculus.highlight }}", this.highlightColor, false)
                .replace("{{ homunculus.face }}", this.faceColor, false)
                .replace("{{ homunculus.body }}", this.bodyColor, false)
                .replace("{{ homunculus.text }}", this.textColor, false)

                .replace("{{ button.text }}", this.buttonTextColor, false)
                .replace("{{ button.bg }}", this.buttonBgColor, false)

                .replace("{{ buttonHighlight.text }}", this.buttonHighlightTextColor, false)
                .replace("{{ buttonHighlight.bg }}", this.buttonHighlightBgColor, false)

                .replace("{{ zoom }}", this.zoomColor, false)
                .replace("{{ zoomHighlight }}", this.zoomHighlightColor, false)

                .replace("{{ skin }}", this.skinLabel, false)

                .replace("{{ select_a_body_area }}", this.selectBodyAreaLabel, false)
                .replace("{{ select_a_head_area }}", this.selectHeadAreaLabel, false)
                .replace("{{ head }}", this.headLabel, false)

                .replace("{{ bodyarea1 }}", this.bodyAreaName, false)

        // The when covers every ScreenSize value with no else branch, so a new enum value needs
        // its own branch here; for example, LONG gives "0.9".
        val mapHeight = when (deviceAspectRatio) {
            CCHostActivity.ScreenSize.XLONG -> "1.0"
            CCHostActivity.ScreenSize.LONG -> "0.9"
            CCHostActivity.ScreenSize.SHORT -> "0.8"
        }

        return t.replace("{{ height }}", mapHeight, false)
    }


}
