package org.tortedex.toolkits

import java.io.File
import java.util.Properties
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import kotlin.system.exitProcess

/**
 * The start, an example that does Gradle's part, since no Gradle distribution can be had here:
 * Gradle's own ProjectBuilder hosts the root project and a child project for each subdirectory
 * that holds a build.gradle; each project gets its gradle.properties (the root also the -P values),
 * runs its build.gradle and fires afterEvaluate; then the named tasks run after their dependencies.
 * Usage: <project-dir> [-Pkey=value...] <task>...
 */
fun main(args: Array<String>) {
    try {
        runBuild(File(args[0]), args.drop(1))
    } catch (e: Exception) {
        e.printStackTrace()
        exitProcess(1)
    }
    // Gradle's worker threads would keep the JVM alive.
    exitProcess(0)
}

fun runBuild(dir: File, args: List<String>) {
    val (properties, tasks) = args.partition { it.startsWith("-P") }
    runTasks(loadProject(dir, properties.associate {
        it.removePrefix("-P").substringBefore("=") to it.substringAfter("=")
    }), tasks)
}

fun loadProject(dir: File, properties: Map<String, String> = emptyMap()): Project {
    val projectDir = dir.absoluteFile
    val userHome = File(System.getProperty("user.home"), ".gradle")
    val root = ProjectBuilder.builder().withProjectDir(projectDir).withName(projectDir.name)
        .withGradleUserHomeDir(userHome).build()
    val children = projectDir.listFiles { file -> File(file, "build.gradle").isFile }.orEmpty().sorted().map {
        ProjectBuilder.builder().withParent(root).withProjectDir(it).withName(it.name).build()
    }
    (listOf(root) + children).forEach { project ->
        val propertiesFile = File(project.projectDir, "gradle.properties")
        if (propertiesFile.isFile) {
            Properties().apply { propertiesFile.reader().use { load(it) } }
                .forEach { (key, value) -> project.extensions.extraProperties.set(key.toString(), value) }
        }
        if (project == root) properties.forEach { (key, value) -> project.extensions.extraProperties.set(key, value) }
        evaluate(project as ProjectInternal)
    }
    return root
}

private fun evaluate(project: ProjectInternal) {
    val state = project.state
    state.toBeforeEvaluate()
    state.toEvaluate()
    val buildFile = File(project.projectDir, "build.gradle")
    if (buildFile.isFile) project.apply(mapOf("from" to buildFile))
    state.toAfterEvaluate()
    project.projectEvaluationBroadcaster.afterEvaluate(project, state)
    state.configured()
}

fun runTasks(root: Project, paths: List<String>) {
    val done = mutableSetOf<Task>()
    fun run(task: Task) {
        if (!done.add(task)) return
        task.taskDependencies.getDependencies(task).sortedBy { it.path }.forEach { run(it) }
        if (!task.enabled) {
            println("> Task ${task.path} SKIPPED")
            return
        }
        println("> Task ${task.path}")
        task.actions.forEach { it.execute(task) }
    }
    paths.forEach { run(root.tasks.getByPath(it)) }
}
