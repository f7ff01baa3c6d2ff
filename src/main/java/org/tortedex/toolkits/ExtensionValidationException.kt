/*
 * Exception thrown when a required Gradle extension is missing, with optional message and cause.
 */
package org.tortedex.toolkits

data class ExtensionValidationException(override val message: String? = null,
                                        override val cause: Throwable? = null) : ToolkitPluginException()
