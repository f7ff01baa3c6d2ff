/*
 * Enables the BOM upgrade entries only for child modules that changed since the last tag on
 * master. The diff is taken against that tag's commit, or against HEAD when master has no tag.
 * Each changed path is mapped to the first directory under this project, and the BOM module always
 * counts as released.
 */
package org.tortedex.toolkits.core.tasks

import org.tortedex.toolkits.core.exts.AppConfigsExtension
import org.tortedex.toolkits.execute
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

abstract class CheckBomTask : DefaultTask() {

    @TaskAction
    fun publish() {
        val appConfigs = project.extensions.findByType(AppConfigsExtension::class.java)!!
        val bom = appConfigs.bom
        // git describe fails when master has no tag.
        val tagLast = try {
            execute(project, "git describe --tags --abbrev=0 master")
        } catch (e: Exception) {
            ""
        }
        val revision = if (tagLast.isNotEmpty()) execute(project, "git rev-list -n 1 $tagLast") else "HEAD"
        val textFiles = execute(project, "git diff $revision --name-only")
        val files = textFiles.lines()
        val rootPath = project.rootProject.projectDir.path
        val currentPath = project.projectDir.path
        // For a project at "<root>/libs" this is "libs". For the root project it is empty, and
        // every changed file then passes the startsWith filter below.
        val relativePath = if (rootPath != currentPath) currentPath.replace("$rootPath/", "") else ""
        println("Relative path: $relativePath")
        println("Diff: \n$textFiles")
        // Example: "libs/core/src/A.kt" becomes "core/src/A.kt", then "core", and is kept only if
        // "core" is a child project name.
        val releasedModulesName = files.asSequence()
            .filter { it.startsWith(relativePath) }
            .map { filePath -> if (relativePath.isNotEmpty()) filePath.replaceFirst("$relativePath/", "") else filePath }
            .map { filePathShort -> filePathShort.substringBefore("/") }
            .filter { modulePath -> project.childProjects.containsKey(modulePath) }
            .toMutableSet()

        if (bom.bomModule !in releasedModulesName) {
            releasedModulesName.add(bom.bomModule!!)
        }

        println("Going to release modules: $releasedModulesName")

        bom.moduleToUpgrade.forEach { moduleName, upgrades ->
            val isEnable = releasedModulesName.contains(moduleName)
            // Entries are set both ways, so upgrades of modules absent from the diff get enabled =
            // false.
            upgrades.forEach { it.enabled = isEnable }
        }
    }

}
