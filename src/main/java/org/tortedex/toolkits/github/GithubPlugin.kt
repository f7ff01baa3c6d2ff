package org.tortedex.toolkits.github

import org.tortedex.toolkits.execute
import org.tortedex.toolkits.github.exts.GithubConfigs
import org.gradle.api.Plugin
import org.gradle.api.Project

class GithubPlugin : Plugin<Project> {

    companion object {
        private const val GROUP_NAME = "toolkits github"
        private const val PUBLISH_TASK = "publish"
    }

    override fun apply(target: Project) {
        // The extension is registered as "githubConfigs", the class name with a lowercase first
        // letter.
        val githubConfigs = target.extensions.create(
            GithubConfigs::class.java.simpleName.decapitalize(),
            GithubConfigs::class.java
        )
        // The modules are found when the task graph is built, not while the plugin is applied.
        target.tasks.create(PUBLISH_TASK) {
            group = GROUP_NAME
            description = "Publish the modules whose gradle.properties changed in master's last commit"
            dependsOn(target.provider { findModulesToPublish(target, githubConfigs).map { ":$it:$PUBLISH_TASK" } })
        }
    }

    /**
     * Compares against the first parent of master and returns the modules whose
     * gradle.properties file changed and which are listed in the configured publish modules.
     */
    private fun findModulesToPublish(target: Project, githubConfigs: GithubConfigs): Set<String> {
        // master^1 is the first parent of master's tip, so the diff covers master's latest commit
        // plus working-tree changes.
        val lastMasterCommit = execute(target, "git rev-parse master^1")
        val changedFiles = execute(target, "git diff $lastMasterCommit --name-only").lines()
        // Example: "a/core/gradle.properties" gives module "core". The root gradle.properties has
        // no leading slash, so it is skipped.
        val modulesToPublish = changedFiles
            .asSequence()
            .filter { changedFile -> changedFile.endsWith("/gradle.properties") }
            .map { gradlePropertiesFile -> gradlePropertiesFile.substringBeforeLast("/") }
            .map { rawEntry -> rawEntry.substringAfterLast("/") }
            .filter { moduleName -> githubConfigs.publishModules.contains(moduleName) }.toMutableSet()
        println("Going to publish: $modulesToPublish")
        return modulesToPublish
    }
}
