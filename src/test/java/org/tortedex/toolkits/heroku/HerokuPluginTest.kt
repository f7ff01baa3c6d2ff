/*
 * Runs the heroku plugin with core-old against a stubbed Heroku CLI and local bare repositories.
 * project() rebuilds the repository before each test, with remotes heroku and heroku-test set to
 * Heroku URLs that git rewrites to the bare repositories for pushes. Assertions read the bare
 * repositories with git and the stub's state with heroku config.
 */
package org.tortedex.toolkits.heroku

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.tortedex.toolkits.build
import org.tortedex.toolkits.failure
import org.tortedex.toolkits.git
import org.tortedex.toolkits.gitRepo

/**
 * The Heroku CLI is stubs/heroku, put on PATH by the build; the apps' git remotes push to local
 * bare repositories.
 */
class HerokuPluginTest {

    @TempDir
    lateinit var dir: File

    /**
     * Lazy because JUnit sets dir only after the instance is built.
     */
    private val apps by lazy { File(dir, "apps") }
    private val repo by lazy { File(dir, "repo") }

    @BeforeEach
    fun project() {
        // Clears the stub's stored state so config vars from one test do not appear in another.
        File(System.getenv("HEROKU_STUB_DIR")).deleteRecursively()
        apps.mkdir()
        repo.mkdir()
        gitRepo(repo)
        File(repo, "gradle.properties").writeText("app.group=g\napp.version=1.0\napp.code=ex\n")
        File(repo, "build.gradle").writeText("apply plugin: 'org.tortedex.toolkits.core-old'\napply plugin: 'org.tortedex.toolkits.heroku'\n")
        git(repo, "add", "-A")
        git(repo, "commit", "-qm", "init")
        // heroku points at the production app and heroku-test at the test app, as the tests below
        // rely on.
        for ((remote, app) in listOf("heroku" to "my-app", "heroku-test" to "my-app-test")) {
            git(apps, "init", "-q", "--bare", "$app.git")
            git(repo, "remote", "add", remote, "https://git.heroku.com/$app.git")
        }
        // pushInsteadOf rewrites only push URLs, so pushes land in apps while the remotes still
        // show Heroku URLs.
        git(repo, "config", "url.${apps.path}/.pushInsteadOf", "https://git.heroku.com/")
    }

    /**
     * The app's vars, sorted, as the stub's heroku config prints them.
     */
    private fun configs(app: String) = heroku("config", "--app", app).lines().drop(1).filter { it.isNotEmpty() }.sorted()

    /**
     * Runs the stub with merged output and fails with that output on a non-zero exit.
     */
    private fun heroku(vararg args: String): String {
        val process = ProcessBuilder(listOf("heroku") + args).redirectErrorStream(true).start()
        return process.inputStream.bufferedReader().readText().also { check(process.waitFor() == 0) { it } }
    }

    @Test
    fun testPublish() {
        git(repo, "checkout", "-qb", "feature")
        File(repo, "file.txt").writeText("change\n")
        build(repo, "testPublish")
        // After testPublish, the test app's master must have "Some changes" as its latest commit
        // message.
        assertEquals("Some changes", git(apps, "--git-dir=my-app-test.git", "log", "-1", "--format=%s", "master"))
    }

    @Test
    fun publishVersion() {
        build(repo, "publishVersion")
        // publishVersion must push the repository's master unchanged to the production app.
        assertEquals(git(repo, "rev-parse", "master"), git(apps, "--git-dir=my-app.git", "rev-parse", "master"))
    }

    @Test
    fun updateProcfile() {
        File(repo, "Procfile").writeText("web: old\n")
        build(repo, "updateProcfile")
        // The Procfile is rewritten to run the jar named from app.code and app.version, with no
        // trailing newline.
        assertEquals("web: java -jar build/libs/ex-1.0.jar", File(repo, "Procfile").readText())
    }

    @Test
    fun uploadConfigsTest() {
        // OLD is preset so that its removal shows, KEPT is unchanged, and DATABASE_URL is absent
        // from .env.test but must remain.
        heroku("config:set", "OLD=1", "KEPT=same", "DATABASE_URL=postgres", "--app", "my-app-test")
        File(repo, ".env.test").writeText("NEW=2 3\nKEPT=same\n")
        build(repo, "uploadConfigsTest")
        // GRADLE_TASK is set although no file names it, and the value containing a space is kept
        // whole.
        assertEquals(listOf("DATABASE_URL: postgres", "GRADLE_TASK: build", "KEPT: same", "NEW: 2 3"), configs("my-app-test"))
    }

    @Test
    fun uploadConfigsProd() {
        File(repo, ".env.prod").writeText("PROD=1\n")
        build(repo, "uploadConfigsProd")
        assertEquals(listOf("GRADLE_TASK: build", "PROD: 1"), configs("my-app"))
    }

    @Test
    fun refusedWork() {
        // Without .env.test or a Procfile each task refuses, and with no heroku remote the push
        // fails through its process's exit value.
        assertTrue(failure { build(repo, "uploadConfigsTest") }!!.startsWith("Can't find file properties"))
        assertEquals("Can't find Procfile file in directory", failure { build(repo, "updateProcfile") })
        git(repo, "remote", "remove", "heroku")
        assertTrue(failure { build(repo, "publishVersion") }!!.contains("finished with non-zero exit value"))
    }
}
