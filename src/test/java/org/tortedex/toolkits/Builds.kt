package org.tortedex.toolkits

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/**
 * Runs the tasks as the start command does and returns what they printed.
 */
fun build(dir: File, vararg args: String): String {
    val output = ByteArrayOutputStream()
    val out = System.out
    System.setOut(PrintStream(output, true))
    try {
        runBuild(dir, args.toList())
    } finally {
        System.setOut(out)
    }
    return output.toString().also { print(it) }
}

/**
 * The message of the root cause of what the block throws.
 */
fun failure(block: () -> Unit): String? {
    var error: Throwable = runCatching(block).exceptionOrNull() ?: throw AssertionError("Nothing failed")
    while (error.cause != null && error.cause != error) error = error.cause!!
    return error.message
}

fun git(dir: File, vararg args: String): String {
    val process = ProcessBuilder(listOf("git") + args).directory(dir).redirectErrorStream(true).start()
    val out = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { "git ${args.joinToString(" ")}: $out" }
    return out.trim()
}

/**
 * A git repository on master with its own user, ignoring what a Gradle build writes.
 */
fun gitRepo(dir: File): File {
    git(dir, "init", "-q", "-b", "master")
    git(dir, "config", "user.name", "Test")
    git(dir, "config", "user.email", "test@localhost")
    File(dir, ".gitignore").writeText(".gradle/\nbuild/\n")
    return dir
}
