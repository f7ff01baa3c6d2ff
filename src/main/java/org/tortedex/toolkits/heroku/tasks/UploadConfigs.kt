/*
 * Syncs a dotenv-style properties file into a Heroku app's config vars. The task picks the file
 * and flavour and merges in the flavour's always-set values. It then reads the app's current
 * config, unsets keys that are gone and not ignored, and sets only keys whose values differ. Each
 * Heroku call goes through executeHeroku with the chosen flavour.
 */
package org.tortedex.toolkits.heroku.tasks

import java.io.File
import java.io.InputStream
import java.util.Properties
import org.tortedex.toolkits.executeHeroku
import org.tortedex.toolkits.heroku.exts.HerokuConfigs
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

abstract class UploadConfigs : DefaultTask() {

    companion object {
        const val NAME_TEST = "uploadConfigsTest"
        const val NAME_PROD = "uploadConfigsProd"

        private const val CONFIG_SET = "config:set"
        private const val CONFIG_GET = "config:get"
        private const val CONFIG_GET_ALL = "config"
        private const val CONFIG_UNSET = "config:unset"
        private const val PARAM_FILE = "file"

        private const val TEST_CONFIGS = ".env.test"
        private const val PROD_CONFIGS = ".env.prod"
    }

    @TaskAction
    fun upload() {

        val herokuConfigs = project.extensions.findByType(HerokuConfigs::class.java)!!

        // A -Pfile property wins over the task name and always targets the release flavour.
        // Without it, uploadConfigsProd uses .env.prod on release and any other task name uses
        // .env.test on test.
        val (filename, flavour) = if (project.hasProperty(PARAM_FILE)) {
            val filename = project.property(PARAM_FILE)!!.toString()
            filename to herokuConfigs.releaseFlavour
        } else if (name == NAME_PROD) {
            PROD_CONFIGS to herokuConfigs.releaseFlavour
        } else {
            TEST_CONFIGS to herokuConfigs.testFlavour
        }

        val fileConfigs = File(project.projectDir, filename)

        require(fileConfigs.exists()) {
            "Can't find file properties ${fileConfigs.path}"
        }

        println("Starting reading ${fileConfigs.path} for ${flavour.projectName}")

        val properties = Properties().apply {
            fileConfigs.bufferedReader().use { load(it) }
            // alwaysSet is applied after the file loads, so its values override any of the same
            // keys in the file.
            putAll(flavour.herokuConfigs.alwaysSet)
        }

        require(properties.isNotEmpty()) {
            "Properties file is empty"
        }

        println("Collected properties: ${properties.size}")

        println("Getting old properties...")
        val responseGetConfigs = executeHeroku(project, flavour, "heroku $CONFIG_GET_ALL")

        val oldProperties = Properties().apply {
            // Only lines shaped like KEY: value are kept, and Properties.load accepts a colon as a
            // separator, so GRADLE_TASK: build loads as key GRADLE_TASK with value build.
            load(responseGetConfigs.byteInputStream().retrieveResponseGetConfigs().reader())
        }

        println("Removing old properties...")
        val ignoring = flavour.herokuConfigs.ignoring
        oldProperties.forEach { key, _ ->
            if (!properties.containsKey(key) && !ignoring.contains(key)) {
                executeHeroku(project, flavour, "heroku $CONFIG_UNSET $key")
            }
        }

        println("Settings new properties...")
        // Comparing against the old values skips unchanged keys, so only new or changed keys are
        // sent.
        properties.forEach { key, value ->
            if (oldProperties[key] != value)
                // Quoted, so a value with spaces stays one argument.
                executeHeroku(project, flavour, "heroku $CONFIG_SET \"$key=$value\"")
        }
    }

    // Keeps only the "KEY: value" lines of the heroku config output
    private fun InputStream.retrieveResponseGetConfigs() = StringBuilder().apply {
        use { stream ->
            stream.bufferedReader().useLines { lines ->
                lines.filter {
                    it.contains("[a-zA-Z]+:.*".toRegex())
                }.forEach {
                    append(it + "\n")
                }
            }
        }
    }.toString()

}
