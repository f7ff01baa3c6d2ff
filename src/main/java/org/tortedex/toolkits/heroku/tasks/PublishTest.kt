/*
 * Commits any pending changes, then pushes the current branch to master on the heroku-test remote
 * so the test app deploys it.
 */
package org.tortedex.toolkits.heroku.tasks

import org.tortedex.toolkits.commit
import org.tortedex.toolkits.execute
import org.tortedex.toolkits.gitHasChanges
import org.tortedex.toolkits.heroku.exts.HerokuConfigs
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

abstract class PublishTest : DefaultTask() {

    companion object {
        const val NAME = "testPublish"
    }

    @TaskAction
    fun publishTest() {

        val herokuConfigs = project.extensions.findByType(HerokuConfigs::class.java)!!

        if (project.gitHasChanges()) {
            project.commit("Some changes")
        }

        // rev-parse prints the branch name followed by a newline, and trim removes it before the
        // name goes into the refspec.
        val currentBranch = project.execute("git rev-parse --abbrev-ref HEAD").trim()
        project.execute("git push ${HerokuConfigs.REMOTE_HEROKU_TEST} $currentBranch:master")
    }

}
