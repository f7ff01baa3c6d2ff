/*
 * Sealed, unchecked base for the toolkit plugin's exceptions, so a Kotlin when can match them
 * exhaustively.
 */
package org.tortedex.toolkits

sealed class ToolkitPluginException : RuntimeException()
