/*
 * Raises the revision part of the version after the base upgrade step, then rewrites the friendly
 * version and passes the new values on through the inherited update methods.
 */
package org.tortedex.toolkits.core.tasks

import org.gradle.api.tasks.TaskAction

abstract class UpgradeRevisionTask : UpgradeTask() {


    @TaskAction
    override fun upgrade() {
        super.upgrade()

        val versionDelimiter = "."
        // Every dot-separated part must be an integer, otherwise toInt throws and the upgrade
        // stops.
        val verArray = version.split(versionDelimiter).map {
            it.toInt()
        }.toMutableList()


        // The last part is the revision, so "1.2.3" becomes "1.2.4", while a single-part "5" gets
        // a revision appended and becomes "5.0".
        if (verArray.size > 1) {
            with(verArray.size - 1) {
                verArray[this] = verArray[this].inc()
            }
        } else verArray.add(0)

        val oldVersion = version

        version = verArray.joinToString(versionDelimiter)

        println("Updated revision $oldVersion -> $version")

        friendlyVersion?.let { friendlyVersion ->
            val matcher = FRIENDLY_PATTERN.matcher(friendlyVersion)
            if (matcher.find()) {
                val nameWithVersion = friendlyVersion.substring(0, matcher.end(2))
                val last = verArray.last()
                // Keeps the text through group 2 and appends the revision, for example "r4", or
                // nothing for revision 0.
                this.friendlyVersion = if (last == 0) nameWithVersion
                else nameWithVersion + "r" + last
            }
        }


        // These are called only after version and friendlyVersion have been reassigned above.
        updateVersionsInPropertiesFile()
        updateAppConfigs()
        updateProject()
    }

}
