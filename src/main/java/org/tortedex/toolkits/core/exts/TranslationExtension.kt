package org.tortedex.toolkits.core.exts

open class TranslationExtension {
    var baseLocale: String = "ru"
    var baseFilepath: String = "messages/strings"
    var locales: List<String> = listOf()
    /**
     * Two characters, a backslash and "n", not a newline.
     */
    var breakLineEscape: String = "\\n"

    /**
     * Parameters:
     * 1) Text to translate
     * 2) From locale
     * 3) To locale
     * 4) Network scheme and domain
     *
     * Returns: translated text
     */
    internal var translateAction: ((String, String, String, String) -> String)? = null

    /**
     * Each call replaces the previous action; until then translateAction is null.
     */
    fun translateCommand(action: (String, String, String, String) -> String) {
        translateAction = action
    }
}
