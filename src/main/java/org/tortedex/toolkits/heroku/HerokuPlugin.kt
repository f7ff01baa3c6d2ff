package org.tortedex.toolkits.heroku

import org.gradle.api.Plugin
import org.gradle.api.Project

open class HerokuPlugin : Plugin<Project> {

    companion object {
        const val GROUP_NAME = "toolkits heroku"

        /**
         * Command-line flag that tells the Heroku CLI which app to act on.
         */
        const val HEROKU_PROJ_SPEC = "--app"
    }

    override fun apply(target: Project) {
    }

}
