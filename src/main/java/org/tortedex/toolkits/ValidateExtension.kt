/*
 * Base for extensions that check their own settings through validate(), which is internal and so
 * callable only within this module.
 */
package org.tortedex.toolkits

abstract class ValidateExtension {
    internal abstract fun validate()
}
