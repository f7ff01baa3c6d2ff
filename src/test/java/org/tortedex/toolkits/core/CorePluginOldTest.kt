/*
 * Exercises the core-old Gradle plugin through the shared test helpers. Each test writes
 * gradle.properties and build.gradle into a fresh temporary directory, then either loads the
 * project with loadProject or runs named tasks with build. It then checks the generated files, the
 * rewritten properties, the git state or the printed task lines. Refusals are checked through
 * failure, which returns the root cause's message, so the expected strings are the plugin's own
 * messages. The git tests start a git executable as a process and fail on any non-zero exit.
 */
package org.tortedex.toolkits.core

import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.gradle.api.tasks.SourceSetContainer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.tortedex.toolkits.build
import org.tortedex.toolkits.failure
import org.tortedex.toolkits.git
import org.tortedex.toolkits.gitRepo
import org.tortedex.toolkits.loadProject

class CorePluginOldTest {

    /**
     * JUnit gives each test method its own empty directory, so no properties, build file or
     * repository carries over between tests.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Creates missing parent directories first, so nested paths can be written in one call, and
     * returns the File.
     */
    private fun write(path: String, text: String) = File(dir, path).apply { parentFile.mkdirs(); writeText(text) }

    private fun properties() = File(dir, "gradle.properties").readText()

    @Test
    fun buildConfigs() {
        // The four app.* keys become the GROUP, VERSION, VERSION_FRIENDLY and PROJECT_CODE
        // constants expected below.
        write("gradle.properties", "app.group=org.example\napp.version=1.2.3\napp.version.friendly=beta-3\napp.code=ex\n")
        // The only Java source is in com.example, and the expected BuildConfigs class is in that
        // same package.
        write("src/main/java/com/example/App.java", "package com.example; class App {}\n")
        write("build.gradle", "apply plugin: 'java'\napply plugin: 'org.tortedex.toolkits.core-old'\n" +
            "appConfigsExtension { buildConfigs { it.putString('API', 'local'); it.putLong('SIZE', 5L) } }\n")

        // No task runs here, so the class must already be written once the build script has been
        // evaluated.
        val project = loadProject(dir)

        val generated = File(dir, "build/toolkits/generated")
        // Entries from buildConfigs come first, in the order they were put, and putLong's value
        // keeps its L suffix; the app.* constants follow.
        assertEquals("""
            |package com.example;
            |
            |public class BuildConfigs {
            |    public final static String API = "local";
            |    public final static long SIZE = 5L;
            |    public final static String GROUP = "org.example";
            |    public final static String VERSION = "1.2.3";
            |    public final static String VERSION_FRIENDLY = "beta-3";
            |    public final static String PROJECT_CODE = "ex";
            |}
        """.trimMargin(), File(generated, "com/example/BuildConfigs.java").readText())
        // The generated directory must also be a java source dir of the main source set, so that
        // the class compiles with the app.
        val sourceSets = project.extensions.getByType(SourceSetContainer::class.java)
        assertTrue(generated in sourceSets.getByName("main").java.srcDirs)
    }

    @Test
    fun upgradeVersion() {
        // The friendly version carries an r1 revision suffix, which a version upgrade replaces
        // entirely.
        write("gradle.properties", "app.group=g\napp.version=1.2.3\napp.version.friendly=beta-3r1\n")
        write("build.gradle", "apply plugin: 'org.tortedex.toolkits.core-old'\n")
        build(dir, "upgradeVersionTask")
        val date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd"))
        // The minor part rises and the patch resets, so 1.2.3 becomes 1.3.0, and the friendly
        // suffix after beta- becomes the six-digit yyMMdd date.
        assertEquals("app.group=g\napp.version=1.3.0\napp.version.friendly=beta-$date\n", properties())
    }

    @Test
    fun upgradeRevision() {
        write("gradle.properties", "app.group=g\napp.version=1.2.3\napp.version.friendly=beta-3\n")
        write("build.gradle", "apply plugin: 'org.tortedex.toolkits.core-old'\n")
        build(dir, "upgradeRevisionTask")
        // A revision upgrade raises the last part, 1.2.3 to 1.2.4, and appends r plus that new
        // revision to the friendly version, so beta-3 becomes beta-3r4.
        assertEquals("app.group=g\napp.version=1.2.4\napp.version.friendly=beta-3r4\n", properties())

        // A single part gains revision 0, and the friendly version keeps its number.
        write("gradle.properties", "app.group=g\napp.version=5\napp.version.friendly=build-3\n")
        build(dir, "upgradeRevisionTask")
        assertEquals("app.group=g\napp.version=5.0\napp.version.friendly=build-3\n", properties())
    }

    @Test
    fun release() {
        // A local bare repository serves as origin, so the release's pushes can be checked by
        // listing its branches.
        val origin = File(dir, "origin.git").apply { git(dir, "init", "-q", "--bare", name) }
        val repo = gitRepo(File(dir, "app").apply { mkdir() })
        File(repo, "gradle.properties").writeText("app.group=g\napp.version=1.2.3\n")
        File(repo, "build.gradle").writeText("apply plugin: 'org.tortedex.toolkits.core-old'\n")
        git(repo, "add", "-A")
        git(repo, "commit", "-qm", "init")
        git(repo, "remote", "add", "origin", origin.path)
        // Work moves to develop, the branch a release is made from; master already exists from the
        // first commit.
        git(repo, "checkout", "-qb", "develop")

        // Both tasks run in one build, so releaseTask sees the version already raised to 1.2.4.
        build(repo, "upgradeRevisionTask", "releaseTask")

        assertEquals("master", git(repo, "rev-parse", "--abbrev-ref", "HEAD"))
        // After the release HEAD is on master, tagged v plus the new version, and origin's release
        // branch is named from the major and minor parts only.
        assertEquals("v1.2.4", git(repo, "describe", "--tags", "master"))
        assertEquals("develop\nmaster\nrelease-1.2", git(origin, "branch", "--format=%(refname:short)"))
        // The raised version was also pushed to origin on develop.
        assertTrue(git(origin, "show", "develop:gradle.properties").contains("app.version=1.2.4"))
    }

    @Test
    fun checkBom() {
        // The root directory is the repository, so changes in a, b and bom are tracked in one
        // history.
        gitRepo(dir)
        write("gradle.properties", "app.group=g\napp.version=1.0\n")
        // bomModule names the subproject bom, which is expected to be upgraded along with any
        // module that changed.
        write("build.gradle", "apply plugin: 'org.tortedex.toolkits.core-old'\nappConfigsExtension { bom { it.bomModule = 'bom' } }\n")
        for (module in listOf("a", "b", "bom")) {
            // Each module applies the plugin, so each gets its own upgradeRevisionTask, and
            // file.txt gives each a file whose change can be detected.
            write("$module/build.gradle", "apply plugin: 'org.tortedex.toolkits.core-old'\n")
            write("$module/file.txt", "1\n")
        }
        git(dir, "add", "-A")
        git(dir, "commit", "-qm", "init")
        val upgrades = arrayOf(":a:upgradeRevisionTask", ":b:upgradeRevisionTask", ":bom:upgradeRevisionTask")
        // The regex needs a newline right after the task name, so the runner's SKIPPED lines do
        // not match and the set holds only the modules whose upgrade ran.
        val upgraded = { output: String ->
            Regex("> Task :(\\w+):upgradeRevisionTask\n").findAll(output).map { it.groupValues[1] }.toSet()
        }

        // With no tag yet, what changed since HEAD counts.
        write("b/file.txt", "2\n")
        // b changed only in the working tree, so b and bom are upgraded and a is not.
        assertEquals(setOf("b", "bom"), upgraded(build(dir, "checkBomTask", *upgrades)))

        git(dir, "commit", "-qam", "b")
        git(dir, "tag", "v1.0")
        write("a/file.txt", "2\n")
        git(dir, "commit", "-qam", "a")
        // With v1.0 tagged at b's commit, only a's later commit differs from the tag, so a and bom
        // are upgraded.
        assertEquals(setOf("a", "bom"), upgraded(build(dir, "checkBomTask", *upgrades)))
    }

    @Test
    fun refusedSettings() {
        write("gradle.properties", "app.group=g\napp.version=1.2.3\n")
        write("build.gradle", "apply plugin: 'org.tortedex.toolkits.core-old'\n" +
            "appConfigsExtension { buildConfigs { it.put('RATE', 1.5d) } }\n")
        // A double is refused, and build with no tasks still fails because the refusal happens
        // while the project is evaluated.
        assertTrue(failure { build(dir) }!!.contains("Type of value 1.5 is not supported"))

        gitRepo(dir)
        write("build.gradle", "apply plugin: 'org.tortedex.toolkits.core-old'\n")
        git(dir, "add", "-A")
        git(dir, "commit", "-qm", "init")
        // From master, releaseTask refuses and names the branches it will not release from.
        assertEquals("Cannot make release from [master, release] branches. Use 'develop' branch",
            failure { build(dir, "releaseTask") })

        // Released without a release branch, a develop branch must exist.
        git(dir, "checkout", "-qb", "feature")
        // With the release branch turned off, releasing from feature looks for develop or dev, and
        // this repository has neither.
        write("build.gradle", "apply plugin: 'org.tortedex.toolkits.core-old'\n" +
            "appConfigsExtension { settings { it.shouldCreateReleaseBranch = false } }\n")
        assertEquals("Can't find [develop, dev] branch to release", failure { build(dir, "releaseTask") })
    }
}
