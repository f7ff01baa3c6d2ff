/*
 * Gradle build helpers that run command strings through Project.exec and return their trimmed
 * standard output. The git checks and the Heroku wrapper build on execute. No shell is involved:
 * splitArguments turns each string into an argument list and strips quotes. Tasks and extensions
 * are registered under their class's simple name with a lowercase first letter. Several helpers
 * also have @JvmName top-level twins that take the receiver as the first argument.
 */
package org.tortedex.toolkits

import java.io.ByteArrayOutputStream
import java.util.regex.Pattern
import kotlin.reflect.KClass
import org.tortedex.toolkits.heroku.HerokuPlugin
import org.tortedex.toolkits.heroku.exts.HerokuConfigs
import org.gradle.api.Action
import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.tasks.TaskContainer

fun Project.gitHasChanges(): Boolean {
    // Porcelain output is empty only on a clean tree, so any untracked or modified file counts as
    // a change.
    val out = execute("git status --porcelain")
    return out.isNotEmpty()
}

fun Project.gitHasTag(tag: String): Boolean {
    // splitArguments strips the single quotes, so git receives the tag as one list pattern, and
    // empty output means no tag matched.
    val out = execute("git tag -l '$tag'")
    return out.isNotEmpty()
}

fun Project.commit(message: String) {
    // Stages every change before committing, so the commit includes untracked files.
    val addCommand = "git add -A"
    var output = ByteArrayOutputStream()
    project.exec {
        commandLine = addCommand.splitArguments()
        standardOutput = output
    }
    output.close()
    output = ByteArrayOutputStream()
    project.exec {
        // The message bypasses splitArguments, so its spaces and quotes reach git intact.
        commandLine = listOf("git", "commit", "-m", message)
        standardOutput = output
    }
    output.close()
}

fun Project.execute(commands: String): String {
    ByteArrayOutputStream().use { outStream ->
        exec {
            commandLine(commands.splitArguments())
            standardOutput = outStream
        }
        // Trimming drops the trailing newline, so a command that prints nothing yields an empty
        // string.
        val out = String(outStream.toByteArray())
        return out.trim()
    }
}

@JvmName("executeIn")
fun execute(project: Project, commands: String): String = project.execute(commands)

fun Project.executeHeroku(herokuFlavour: HerokuConfigs.HerokuFlavour, command: String): String {
    // The project name is appended unquoted, so a name containing spaces would be split into
    // several arguments.
    return execute("$command ${HerokuPlugin.HEROKU_PROJ_SPEC} ${herokuFlavour.projectName}")
}

@JvmName("executeHerokuIn")
fun executeHeroku(project: Project, herokuFlavour: HerokuConfigs.HerokuFlavour, command: String): String =
    project.executeHeroku(herokuFlavour, command)

fun KClass<out DefaultTask>.taskName(): String {
    // For example, PublishTask becomes publishTask; the !! throws for classes without a simple
    // name, such as anonymous ones.
    return this.simpleName!!.decapitalize()
}

@JvmName("taskNameOf")
fun taskName(klass: KClass<out DefaultTask>): String = klass.taskName()


inline fun <reified T : Any> DefaultTask.extension(): T {
    // findByType returns null when the extension is not registered, which becomes the plugin's own
    // exception.
    return project.extensions.findByType(T::class.java)
            ?: throw ExtensionValidationException("Extension not found: ${T::class.simpleName}")
}

fun <T : DefaultTask> TaskContainer.create(klass: KClass<T>, action: Action<T>) {
    create(klass.taskName(), klass.java, action)
}

inline fun <T : Any> Project.createExtension(klass: KClass<T>): T {
    return extensions.create(klass.simpleName!!.decapitalize(), klass.java)
}

fun String.splitArguments(): List<String> {
    val matchList = ArrayList<String>()
    // Matches a bare word, a double-quoted run or a single-quoted run; for example, git tag -l 'v1
    // 2' gives git, tag, -l and v1 2.
    val regex = Pattern.compile("[^\\s\"']+|\"([^\"]*)\"|'([^']*)'")
    val regexMatcher = regex.matcher(this)
    while (regexMatcher.find()) {
        when {
            regexMatcher.group(1) != null -> // Add double-quoted string without the quotes
                matchList.add(regexMatcher.group(1)!!)
            regexMatcher.group(2) != null -> // Add single-quoted string without the quotes
                matchList.add(regexMatcher.group(2)!!)
            else -> // Add unquoted word
                matchList.add(regexMatcher.group())
        }
    }

    return matchList
}

fun getVersionNumber(fullVersion: String): String {
    val versionDelimiter = "."
    // Each part must parse as an Int, otherwise NumberFormatException is thrown; parsing also
    // drops leading zeros.
    val verArray = fullVersion.split(versionDelimiter).map { it.toInt() }.toMutableList()
    // Drops the last part: 1.2.3 becomes 1.2, while a single part such as 5 stays 5.
    if (verArray.size > 1) verArray.removeLast()
    return verArray.joinToString(separator = versionDelimiter)
}
