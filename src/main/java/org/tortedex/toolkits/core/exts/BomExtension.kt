/*
 * Holds an optional BOM module name and Gradle task lists per module.
 */
package org.tortedex.toolkits.core.exts

import org.gradle.api.Task

open class BomExtension {
    var bomModule: String? = null
    internal var moduleToUpgrade: MutableMap<String, MutableList<Task>> = mutableMapOf()
}
