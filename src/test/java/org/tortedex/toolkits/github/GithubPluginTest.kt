/*
 * Checks that the github plugin's publish runs the publish task only for listed modules whose
 * gradle.properties changed. Module a changed its properties, while b changed only another file.
 * Each module's own publish task prints its name, so the output shows which modules were reached.
 */
package org.tortedex.toolkits.github

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.tortedex.toolkits.build
import org.tortedex.toolkits.git
import org.tortedex.toolkits.gitRepo

class GithubPluginTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun publishesTheModulesWhosePropertiesChanged() {
        gitRepo(dir)
        File(dir, "build.gradle").writeText("apply plugin: 'org.tortedex.toolkits.github'\ngithubConfigs { publishModules = ['a', 'b'] }\n")
        for (module in listOf("a", "b")) {
            File(dir, module).mkdir()
            File(dir, "$module/build.gradle").writeText("task publish { doLast { println 'published ' + project.name } }\n")
            File(dir, "$module/gradle.properties").writeText("v=1\n")
            File(dir, "$module/file.txt").writeText("1\n")
        }
        git(dir, "add", "-A")
        git(dir, "commit", "-qm", "init")
        File(dir, "a/gradle.properties").writeText("v=2\n")
        File(dir, "b/file.txt").writeText("2\n")
        git(dir, "commit", "-qam", "change")

        // Matches are listed in printed order; b must be absent even though its file.txt changed
        // in the same commit.
        val published = Regex("published (\\w+)").findAll(build(dir, "publish")).map { it.groupValues[1] }.toList()

        assertEquals(listOf("a"), published)
    }
}
