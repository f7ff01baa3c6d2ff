package org.tortedex.toolkits

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/**
 * Runs the tasks as the start command does and returns what they printed.
 */
fun build(dir: File, vararg args: String): String {
    val (properties, tasks) = args.partition { it.startsWith("-P") }
    val output = ByteArrayOutputStream()
    val out = System.out
    System.setOut(PrintStream(output, true))
    try {
        runTasks(loadProject(dir, properties.associate {
            it.removePrefix("-P").substringBefore("=") to it.substringAfter("=")
        }), tasks)
    } finally {
        System.setOut(out)
    }
    return output.toString().also { print(it) }
}
