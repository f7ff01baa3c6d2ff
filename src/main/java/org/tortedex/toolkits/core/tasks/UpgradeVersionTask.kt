package org.tortedex.toolkits.core.tasks

import java.time.LocalDate

import org.gradle.api.tasks.TaskAction

/**
 * Auto-increases version in gradle.properties file
 * Gets "gradle.properties" file in the current project directory
 *   and if not found, then in it's parent(rootProject) directory
 *
 * Version must be in format: "NUMBER.NUMBER" or just "NUMBER"
 *  1 => 2
 *  1.0 => 2.0
 *  1.3.4.1.6 => 1.3.4.2.0
 */
abstract class UpgradeVersionTask : UpgradeTask() {

    @TaskAction
    override fun upgrade() {
        super.upgrade()
        val versionDelimiter = "."
        // Each dot-separated part must be an integer, otherwise toInt throws
        // NumberFormatException.
        val verArray = version.split(versionDelimiter).map { it.toInt() }.toMutableList()
        // The second-to-last part goes up by one and the last is reset, so 2.5 becomes 3.0 and 7
        // becomes 8.
        if (verArray.size > 1) {
            verArray[verArray.size - 2]++
            verArray[verArray.size - 1] = 0
        } else {
            verArray[0]++
        }

        val oldVersion = version
        version = verArray.joinToString(versionDelimiter)
        println("Updated version $oldVersion -> $version")

        // ## Friendly version
        if (friendlyVersion != null) {
            val friendlyMatcher = FRIENDLY_PATTERN.matcher(friendlyVersion!!)
            // find() may match anywhere in the string. The prefix up to the end of group 1 is kept
            // and the rest is replaced, so "beta-3r1" becomes "beta-" followed by today's yyMMdd
            // date.
            if (friendlyMatcher.find()) {
                val name = friendlyVersion!!.substring(0, friendlyMatcher.end(1))
                val newDate = LocalDate.now().format(DATE_FORMATTER)
                friendlyVersion = "$name-$newDate"
            }
        }


        // The file is written first so that updateAppConfigs reads the new values.
        updateVersionsInPropertiesFile()
        updateAppConfigs()
        updateProject()
    }
}
