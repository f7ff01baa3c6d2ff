/*
 * Overwrites an existing Procfile with a web command that runs the built jar, named by
 * AppConfigsExtension.outputFilename.
 */
package org.tortedex.toolkits.heroku.tasks

import java.io.File
import org.tortedex.toolkits.core.exts.AppConfigsExtension
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

abstract class UpdateProcfile : DefaultTask() {

    @TaskAction
    fun updateProcfile() {
        val appConfigs = project.extensions.findByType(AppConfigsExtension::class.java)!!

        // The project's own directory is checked before the root project's, and the file must
        // already exist, because the task only rewrites it.
        val procfileFile = "Procfile".let { filename ->
            listOf(File(project.projectDir, filename), File(project.rootProject.projectDir, filename)).firstOrNull {
                println("Searching procfile file in ${it.path}")
                it.exists()
            } ?: throw IllegalArgumentException("Can't find Procfile file in directory")
        }

        val procfileCommand = "web: java -jar build/libs/${appConfigs.outputFilename}"

        procfileFile.bufferedWriter().use {
            it.write(procfileCommand)
        }
    }

}
