/*
 * Pushes the local master branch to the heroku release remote, and both task names registered with
 * this class run this same push.
 */
package org.tortedex.toolkits.heroku.tasks

import org.tortedex.toolkits.execute
import org.tortedex.toolkits.heroku.exts.HerokuConfigs
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

abstract class PublishVersion : DefaultTask() {

    companion object {
        const val PUBLISH_VERSION = "publishVersion"

        const val PUBLISH_REVISION = "publishRevision"
    }

    @TaskAction
    fun publishRelease() {
        project.execute("git push ${HerokuConfigs.REMOTE_HEROKU_RELEASE} master")
    }

}
