/*
 * Gradle plugin that registers a HerokuConfigs extension and the Heroku deploy tasks under one
 * task group. The extension is created first so each task can look it up by type when it runs, and
 * its constructor reads the project's git remotes once, at apply time. Two task names are backed
 * by PublishVersion and two by UploadConfigs, and the upload task picks its env file and target
 * app from its own name.
 */
package org.tortedex.toolkits.heroku

import org.tortedex.toolkits.create
import org.tortedex.toolkits.heroku.exts.HerokuConfigs
import org.tortedex.toolkits.heroku.tasks.PublishTest
import org.tortedex.toolkits.heroku.tasks.PublishVersion
import org.tortedex.toolkits.heroku.tasks.UpdateProcfile
import org.tortedex.toolkits.heroku.tasks.UploadConfigs
import org.gradle.api.Plugin
import org.gradle.api.Project

open class HerokuPlugin : Plugin<Project> {

    companion object {
        const val GROUP_NAME = "toolkits heroku"

        const val HEROKU_PROJ_SPEC = "--app"
    }

    override fun apply(target: Project) {
        // The extension name is the class's simple name with a lowercase first letter, so build
        // scripts configure it as herokuConfigs.
        target.extensions.create(
            HerokuConfigs::class.java.simpleName.decapitalize(),
            HerokuConfigs::class.java,
            target
        )

        target.tasks.create(PublishTest.NAME, PublishTest::class.java) {
            group = GROUP_NAME
            description = "Commit the changes and push the current branch to the test app"
        }
        target.tasks.create(PublishVersion.PUBLISH_VERSION, PublishVersion::class.java) {
            group = GROUP_NAME
            description = "Push master to the release app"
        }
        target.tasks.create(PublishVersion.PUBLISH_REVISION, PublishVersion::class.java) {
            group = GROUP_NAME
            description = "Push master to the release app"
        }
        target.tasks.create(UpdateProcfile::class) {
            group = GROUP_NAME
            description = "Write the jar's start command into the Procfile"
        }
        target.tasks.create(UploadConfigs.NAME_TEST, UploadConfigs::class.java) {
            group = GROUP_NAME
            description = "Sync .env.test into the test app's config vars"
        }
        target.tasks.create(UploadConfigs.NAME_PROD, UploadConfigs::class.java) {
            group = GROUP_NAME
            description = "Sync .env.prod, or -Pfile, into the release app's config vars"
        }
    }

}
