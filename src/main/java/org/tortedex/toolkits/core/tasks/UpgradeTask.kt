/*
 * Base Gradle task that finds a gradle.properties file, holds the version values taken from
 * AppConfigsExtension, and rewrites that file with changed values. Subclasses call upgrade() first
 * to fill appConfigs, version, friendlyVersion and propertiesFile. They then change version or
 * friendlyVersion, call updateVersionsInPropertiesFile(), and then call updateAppConfigs() so the
 * extension is reloaded from the rewritten file.
 */
package org.tortedex.toolkits.core.tasks

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.time.format.DateTimeFormatter
import java.util.Properties
import java.util.regex.Pattern

import org.tortedex.toolkits.core.exts.AppConfigsExtension
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Internal

abstract class UpgradeTask : DefaultTask() {

    companion object {
        const val FILE_PROPERTIES = "gradle.properties"
        val DATE_FORMATTER = DateTimeFormatter.ofPattern("yyMMdd")!!
        /**
         * Group 1 is letters, group 2 is digits, and an optional "r"+digit follows; for
         * "beta-7r1", group 1 ends at index 4.
         */
        val FRIENDLY_PATTERN: Pattern =
            Pattern.compile("([a-zA-Z]+)-([0-9]+)(r[0-9])?")
    }

    @Internal
    lateinit var appConfigs: AppConfigsExtension

    @Internal
    lateinit var version: String

    @Internal
    var friendlyVersion: String? = null

    @Internal
    lateinit var propertiesFile: File

    open fun upgrade() {
        appConfigs = project.extensions.findByType(AppConfigsExtension::class.java)!!
        version = appConfigs.version
        friendlyVersion = appConfigs.versionFriendly

        var found = false
        // The project's own directory is checked before the root project's directory, and the
        // first file that exists wins.
        for (loc in listOf(
            File(project.projectDir, FILE_PROPERTIES),
            File(project.rootProject.projectDir, FILE_PROPERTIES)
        )) {
            println("Searching properties file in ${loc.path}")
            if (loc.exists()) {
                found = true
                propertiesFile = loc
                break
            }
        }

        // propertiesFile is lateinit, so this throw keeps later helpers from running without a
        // file.
        if (!found) throw IllegalArgumentException("Can't find $FILE_PROPERTIES file in directory")
    }

    protected fun updateVersionsInPropertiesFile() {
        val builder = StringBuilder()
        propertiesFile.inputStream().bufferedReader().use {
            it.forEachLine { line ->
                when (line.substringBefore('=')) {
                    AppConfigsExtension.APP_VERSION -> builder.appendLine(line.replaceAfter('=', version))
                    // Throws if the file has the friendly key while friendlyVersion is null.
                    AppConfigsExtension.APP_VERSION_FRIENDLY -> builder.appendLine(line.replaceAfter('=', friendlyVersion!!))
                    else -> builder.appendLine(line)
                }
            }
        }
        // The whole file is read before this rewrite, and appendLine ends every line, including
        // the last one, with a newline.
        propertiesFile.outputStream().bufferedWriter().use {
            it.write(builder.toString())
        }
    }

    protected fun updateAppConfigs() {
        propertiesFile.inputStream().bufferedReader().use {
            val props = Properties()
            props.load(it)
            appConfigs.set(project, props)
        }
    }

    protected fun updateProject() {
    }

}
