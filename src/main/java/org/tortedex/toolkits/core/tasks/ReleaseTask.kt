/*
 * Releases the current version through git. It picks a release branch, switches to it or creates
 * it, and commits the version there. It then optionally merges that branch back into develop,
 * merges it into master, and tags it v<version>. The version commit must land on the release
 * branch before any merge, and tagging follows the master merge. Pushes to origin at each stage
 * depend on shouldPushOrigin.
 */
package org.tortedex.toolkits.core.tasks

import org.tortedex.toolkits.commit
import org.tortedex.toolkits.execute
import org.tortedex.toolkits.getVersionNumber
import org.tortedex.toolkits.gitHasTag
import org.tortedex.toolkits.core.exts.AppConfigsExtension
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

abstract class ReleaseTask : DefaultTask() {

    @TaskAction
    fun releaseVersion() {
        println("Starting release ...")
        val appConfigs = project.extensions.findByType(AppConfigsExtension::class.java)!!

        val settings = appConfigs.settings
        val branchName = execute(project, "git rev-parse --abbrev-ref HEAD").trim()
        val version = appConfigs.version

        val releasePrefix = "release"
        val masterBranch = "master"
        val developVariants = listOf("develop", "dev")
        // "develop" is tried before "dev". git branch --list prints nothing for a missing branch,
        // so empty output means the branch is absent.
        val developBranch = developVariants.find { execute(project, "git branch --list $it").isNotEmpty() }
        // Without a separate release branch, the develop branch found above is released directly,
        // and the release fails when there is none.
        val releaseBranch =
            if (settings.shouldCreateReleaseBranch)
                "$releasePrefix-${getVersionNumber(version)}"
            else developBranch ?: throw IllegalStateException("Can't find $developVariants branch to release")

        println("shouldCreateReleaseBranch: ${settings.shouldCreateReleaseBranch}")

        // When already on the release branch, there is no checkout or branch creation, and the
        // commit goes straight onto it.
        if (branchName != releaseBranch) {
            val foundBranch = execute(project, "git branch --list $releaseBranch").isNotEmpty()

            if (foundBranch) {
                try {
                    execute(project, "git checkout $releaseBranch")
                } catch (e: Exception) {
                    throw IllegalStateException("Can't to checkout to release branch: $releaseBranch")
                }
            } else {
                val forbiddenPrefixes = setOf(masterBranch, releasePrefix)
                // This is a prefix test, so "master", "master-fix" and "release-2.0" are all
                // refused as starting points for a new branch. An existing release branch can
                // still be checked out from any branch.
                val illegalBranch = forbiddenPrefixes.any { branchName.startsWith(it) }
                if (illegalBranch) {
                    throw IllegalStateException("Cannot make release from $forbiddenPrefixes branches. Use 'develop' branch")
                }

                println("Making release branch ...")

                // The new branch starts at the current HEAD, so it carries whatever the branch the
                // task was run from contains.
                execute(project, "git checkout -b $releaseBranch")
            }
        }

        println("Committing version...")
        project.commit("Version upgraded: v$version")

        if (settings.shouldPushOrigin) {
            println("Pushing origin $releaseBranch ...")
            execute(project, "git push origin $releaseBranch")
        }

        // When develop is itself the release branch there is nothing to merge back. A failed merge
        // or push here, or a missing develop branch, is only printed, and the release still goes on
        // to master.
        if (settings.shouldReleaseMergeDevelop && releaseBranch != developBranch) {
            try {
                checkNotNull(developBranch) { "Can't find $developVariants branch" }
                println("Checkout $developBranch ...")

                execute(project, "git checkout $developBranch")

                println("Merging release to $developBranch ...")

                execute(project, "git merge $releaseBranch")

                if (settings.shouldPushOrigin) {
                    println("Pushing origin $developBranch ...")
                    execute(project, "git push origin $developBranch")
                }

            } catch (e: Exception) {
                println("Error while merging to $developBranch, ${e.message}")
            }
        }

        println("Checkout $masterBranch ...")
        execute(project, "git checkout $masterBranch")

        println("Merging release to $masterBranch ...")
        // Unlike the develop merge, this merge is not wrapped in a try, so a failing merge stops
        // the task before tagging and pushing.
        execute(project, "git merge $releaseBranch")

        println("Adding tag ...")
        val tag = "v$version"

        // An existing tag is left where it is, so rerunning for the same version does not fail
        // here.
        if (!project.gitHasTag(tag)) {
            execute(project, "git tag -a $tag -m \"Upgraded to $version\"")
        } else {
            println("Tag already exists...")
        }

        if (settings.shouldPushOrigin) {
            println("Pushing origin $masterBranch ...")
            // Only the branch is pushed; git push origin master does not send the new tag by
            // default.
            execute(project, "git push origin $masterBranch")
        }
    }

}
