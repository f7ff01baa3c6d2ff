/*
 * Holds the shared app settings: set copies group and version from a property map into this object
 * and the Gradle project, then derives the jar name. The four block methods apply a configuration
 * lambda to one of the nested extensions, each created once per instance.
 */
package org.tortedex.toolkits.core.exts

import org.gradle.api.Project

/**
 * Base properties for all apps
 */
open class AppConfigsExtension {

    /**
     * Keys that set reads from the property map.
     */
    companion object {
        const val APP_GROUP = "app.group"
        const val APP_VERSION = "app.version"
        const val APP_VERSION_FRIENDLY = "app.version.friendly"
        const val APP_PROJECT_CODE = "app.code"
    }

    var group: String = ""
    var version: String = ""
    var outputFilename: String = ""
    var versionFriendly: String? = null
    var projectCode: String? = null

    val settings = SettingsExtension()
    val buildConfigs = BuildConfigsExtension()
    val bom = BomExtension()
    val translation = TranslationExtension()

    fun set(target: Project, map: Map<*, *>) {
        // A missing key gives the string "null", because toString on a null value returns that
        // text.
        group = map[APP_GROUP].toString()
        version = map[APP_VERSION].toString()
        target.group = group
        target.version = version
        if (map.containsKey(APP_PROJECT_CODE)) {
            projectCode = map[APP_PROJECT_CODE].toString()
        }

        // Must run after projectCode is read: code "abc" with version "1.2" gives "abc-1.2.jar",
        // and no code gives "release-1.2.jar".
        outputFilename = projectCode?.let { "$it-$version.jar" } ?: "release-${version}.jar"

        if (map.containsKey(APP_VERSION_FRIENDLY)) {
            versionFriendly = map[APP_VERSION_FRIENDLY].toString()
        }
    }

    /**
     * Repeated blocks edit the same nested instance, so later assignments override earlier ones.
     */
    fun bom(action: BomExtension.() -> Unit) {
        action(bom)
    }

    fun translation(action: TranslationExtension.() -> Unit) {
        action(translation)
    }

    fun settings(action: SettingsExtension.() -> Unit) {
        action(settings)
    }

    fun buildConfigs(action: BuildConfigsExtension.() -> Unit) {
        action(buildConfigs)
    }
}
