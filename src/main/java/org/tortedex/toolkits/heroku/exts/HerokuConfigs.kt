/*
 * Builds the Heroku extension by reading the release and test git remotes and pulling each app
 * name out of its URL, then wraps each name in a flavour that holds per-app config rules. A
 * missing or unmatched remote is logged and leaves that flavour's project name null instead of
 * failing the build. The nested rules class keeps keys to set on every upload and keys whose
 * existing Heroku values are not removed, and UploadConfigs reads both.
 */
package org.tortedex.toolkits.heroku.exts

import java.util.regex.Pattern
import org.tortedex.toolkits.execute
import org.gradle.api.Project

open class HerokuConfigs(project: Project) {

    companion object {
        const val REMOTE_HEROKU_RELEASE = "heroku"
        const val REMOTE_HEROKU_TEST = "heroku-test"

        val HEROKU_REMOTE_PATTERN: Pattern = "https://git.heroku.com/([a-zA-Z0-9_.-]+).git".toPattern()
    }

    val releaseFlavour: HerokuFlavour
    val testFlavour: HerokuFlavour

    init {
        // Any exception, whether from the git command or from the require in
        // getHerokuNameFromRemote, falls back to null.
        val herokuReleaseProject = try {
            project.execute("git remote get-url $REMOTE_HEROKU_RELEASE").getHerokuNameFromRemote()
        } catch (e: Exception) {
            println("Can not find remote \"$REMOTE_HEROKU_RELEASE\"")
            null
        }
        val herokuTestProject = try {
            project.execute("git remote get-url $REMOTE_HEROKU_TEST").getHerokuNameFromRemote()
        } catch (e: Exception) {
            println("Can not find remote \"$REMOTE_HEROKU_TEST\"")
            null
        }

        println("heroku: $herokuReleaseProject, heroku-test: $herokuTestProject")

        this.releaseFlavour = HerokuFlavour(herokuReleaseProject)
        this.testFlavour = HerokuFlavour(herokuTestProject)
    }

    fun releaseFlavour(action: HerokuFlavour.() -> Unit) =
            action.invoke(releaseFlavour)

    fun testFlavour(action: HerokuFlavour.() -> Unit) =
            action.invoke(testFlavour)

    private fun String.getHerokuNameFromRemote(): String {
        val matcher = HEROKU_REMOTE_PATTERN.matcher(this)
        require(matcher.find()) {
            "Can't find heroku project name from remote: $this"
        }
        // find searches inside the string instead of matching all of it, so a trailing newline in
        // the git output does not stop the match.
        return substring(matcher.start(1), matcher.end(1))
    }

    class HerokuFlavour(val projectName: String?) {

        val herokuConfigs = HerokuConfigs()

        fun configs(action: HerokuConfigs.() -> Unit) {
            action.invoke(herokuConfigs)
        }
    }

    class HerokuConfigs {

        companion object {
            private const val IGNORE_DATABASE_KEY = "DATABASE_URL"
            private val GRADLE_BUILD_FIELD = "GRADLE_TASK" to "build"
        }

        /**
         * By default DATABASE_URL is ignored and GRADLE_TASK=build is always set, and the methods
         * below change these per flavour.
         */
        val ignoring = mutableListOf(IGNORE_DATABASE_KEY)
        val alwaysSet = mutableMapOf(GRADLE_BUILD_FIELD)

        fun put(key: String, value: String) {
            alwaysSet[key] = value
        }

        fun remove(key: String) {
            alwaysSet.remove(key)
        }

        fun clear() {
            alwaysSet.clear()
        }

        fun putIgnoring(key: String) {
            ignoring.add(key)
        }

        fun removeIgnoring(key: String) {
            ignoring.remove(key)
        }

        fun clearIgnorings() {
            ignoring.clear()
        }

    }
}
