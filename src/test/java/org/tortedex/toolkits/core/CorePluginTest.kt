package org.tortedex.toolkits.core

import java.io.File
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.tortedex.toolkits.build

class CorePluginTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun greetme() {
        File(dir, "build.gradle").writeText("apply plugin: 'org.tortedex.toolkits.core'\n")
        assertTrue(build(dir, "greetme").contains("Greetings!"))
    }
}
