/*
 * Registers the translation and icon-resize extensions under their class names with the first
 * letter lowercased, then creates the translate and icon-resize tasks and a "greetme" task that
 * prints a greeting. All three tasks share the "toolkits core" group.
 */
package org.tortedex.toolkits.core

import org.tortedex.toolkits.create
import org.tortedex.toolkits.core.exts.IconResizeExtension
import org.tortedex.toolkits.core.exts.TranslationExtension
import org.tortedex.toolkits.core.tasks.IconResizeTask
import org.tortedex.toolkits.core.tasks.TranslateTask
import org.gradle.api.Plugin
import org.gradle.api.Project

class CorePlugin : Plugin<Project> {

    override fun apply(target: Project) {
        // The name comes from the class name with its first letter lowercased, so
        // "TranslationExtension" is configured in build scripts as "translationExtension".
        target.extensions.create(
            TranslationExtension::class.simpleName!!.decapitalize(),
            TranslationExtension::class.java
        )
        target.extensions.create(
            IconResizeExtension::class.simpleName!!.decapitalize(),
            IconResizeExtension::class.java
        )

        // The task name comes from the imported create helper, which takes only the task class.
        target.tasks.create(TranslateTask::class) {
            group = GROUP_NAME
            description = "Translate resources for Moko Resources"
        }
        target.tasks.create(IconResizeTask::class) {
            group = GROUP_NAME
            description = "Icon resize for Moko Resources"
        }
        target.task("greetme") {
            group = GROUP_NAME
            doLast {
                println("Greetings!")
            }
        }
    }

    companion object {
        private const val GROUP_NAME = "toolkits core"
        private const val BUILD_CONFIG_DIR = "/toolkits/generated/"
        private val VERSION_UPGRADE = listOf("version", "v", "-v")
        /**
         * Public so other code can look up the source set container by this extension name.
         */
        const val EXT_SOURCE_SETS = "sourceSets"
    }
}
