/*
 * Generates per-locale copies of a Java properties resource by handing its values to an external
 * translation command and rebuilding each locale file from what it returns. translateResources
 * finds the translation settings, checks the base file and removes earlier locale files. It then
 * writes every value on its own line into a temporary text file under the build directory. For
 * each locale, the configured translateAction builds a command that must write translated lines to
 * a per-locale temporary file, and formatResourceTarget maps those lines back onto the keys in the
 * base file's layout.
 */
package org.tortedex.toolkits.core.tasks

import emoji4j.EmojiUtils
import java.io.File
import java.util.Locale
import java.util.Properties
import org.tortedex.toolkits.execute
import org.tortedex.toolkits.core.CorePluginOld
import org.tortedex.toolkits.core.exts.AppConfigsExtension
import org.tortedex.toolkits.core.exts.TranslationExtension
import org.gradle.api.DefaultTask
import org.gradle.api.NamedDomainObjectProvider
import org.gradle.api.Project
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.TaskAction

abstract class TranslateTask : DefaultTask() {
    companion object {
        private const val TRANSLATION_DIR = "toolkits/translation"
        private const val LANG_DELIMITER = "_"
    }

    @TaskAction
    fun translateResources() {

        // CorePlugin's translationExtension, else CorePluginOld's appConfigsExtension.translation;
        // the task fails here if neither is registered. A missing translateAction only logs a
        // message and skips translation.
        with(
            project.extensions.findByType(TranslationExtension::class.java)
                ?: project.extensions.findByType(AppConfigsExtension::class.java)!!.translation
        ) {
            val translateAction = translateAction
            if (translateAction == null) {
                println("Translate action not set in project: ${project.name}")
                return
            }

            // Each configured locale string becomes a Locale, and only its language code is used
            // below.
            val locales = locales.map { Locale(it) }

            // The base file is looked up only in the first resources directory of the main source
            // set.
            val sourceResources = project.sourceSets.main.get().resources.srcDirs.first()

            val filepath = File(sourceResources.toString() + "/$baseFilepath")
            val filepathDir = filepath.parentFile

            if (!filepath.exists() || filepath.isDirectory || !filepathDir.exists() || filepathDir.isFile) {
                throw IllegalStateException("Invalid baseFilepath parameter was passed")
            }

            // Old locale files are removed before any translation runs, so a locale that fails
            // later is left with no file rather than a stale one.
            deleteOldLocaleFiles(filepath, this)

            val genTranslationDir = File(project.buildDir, TRANSLATION_DIR)
            if (!genTranslationDir.exists()) {
                if (!genTranslationDir.mkdirs()) {
                    throw IllegalStateException("Cannot create directory: ${genTranslationDir.path}")
                }
            }

            val properties = Properties().apply {
                filepath.bufferedReader(Charsets.UTF_8).use {
                    load(it)
                }
            }

            val keys = properties.keys.map { it.toString() }

            // From here on, baseFilepath names the temporary one-value-per-line file, not the
            // configured relative path.
            val baseFilepath = createTempBaseFile(genTranslationDir, filepath, properties, breakLineEscape)

            val baseFileName = filepath.nameWithoutExtension
            val baseFileExtension = filepath.extension

            // For a base file strings.properties and locale "de", this pairs
            // build/toolkits/translation/strings_de.txt, which the command writes, with
            // strings_de.properties next to the base file.
            val localeToTarget = locales.associateWith { locale ->
                val tempCheckFileName = baseFileName + LANG_DELIMITER + locale.language + ".txt"
                val checkFileName = baseFileName + LANG_DELIMITER + locale.language + "." + baseFileExtension
                val tempCheckFile = File(genTranslationDir, tempCheckFileName)
                val realCheckFile = File(filepathDir, checkFileName)
                tempCheckFile to realCheckFile
            }

            val baseLines = filepath.readLines()
            val failedLocales = mutableListOf<String>()

            localeToTarget.forEach { localeTarget ->
                val tempCheckFile = localeTarget.value.first
                val realCheckFile = localeTarget.value.second

                // The action receives the base locale, the target language, the temporary input
                // path and the temporary output path, and returns the command to run.
                val command = translateAction.invoke(
                    baseLocale,
                    localeTarget.key.language,
                    baseFilepath.path,
                    tempCheckFile.path,
                )

                // A failure for one locale is logged and the loop goes on with the next locale; the
                // task fails after the loop.
                try {
                    execute(project, command)
                    formatResourceTarget(tempCheckFile, keys, realCheckFile, baseLines, breakLineEscape)
                } catch (e: Exception) {
                    println("Plugin error happened while executing: ${e.message}")
                    failedLocales.add(localeTarget.key.language)
                }
            }
            check(failedLocales.isEmpty()) { "Translation failed for locales: $failedLocales" }
        }
    }

    private fun formatResourceTarget(
        tempCheckFile: File,
        keys: List<String>,
        realCheckFile: File,
        baseLines: List<String>,
        breakLineEscape: String,
    ) {
        val rawText = tempCheckFile.readText()
        // Each output line becomes one value: emoji are turned back into shortcodes, and the
        // breakLineEscape placeholder becomes a properties "\n" escape.
        val values = rawText.split("\n").map { text ->
            EmojiUtils.shortCodify(text).replace(breakLineEscape, "\\n")
        }

        // Lines are paired with keys by position. If there are fewer lines than keys, the
        // remaining keys keep their base line, and extra lines, such as an empty one after a
        // trailing newline, are dropped.
        val keyToValueMap = keys.zip(values).toMap()

        realCheckFile.bufferedWriter(Charsets.UTF_8).use { out ->

            baseLines.forEach { line ->
                if (line.isEmpty() || line.isBlank() || line.startsWith("#"))
                    out.write(line)
                else {
                    // Lines without '=' give an empty key and are copied unchanged. The key is
                    // trimmed, so "a = b" is translated under key "a".
                    val key = line.substringBefore("=", "").trim()
                    if (key.isNotEmpty() && keyToValueMap.containsKey(key)) {
                        // The translated value is trimmed and written as key=value, with no spaces
                        // around the separator.
                        out.write("$key=${keyToValueMap[key]!!.trim()}")
                    } else out.write(line)
                }
                out.newLine()
            }
        }
    }

    private fun deleteOldLocaleFiles(filepath: File, translation: TranslationExtension) {

        val files = filepath.parentFile.listFiles()!!
        // Matches names such as strings_de or strings_fra, while a region suffix such as
        // strings_en_US or an uppercase code does not match, so those files are kept.
        val localeFileName = Regex(Regex.escape(filepath.nameWithoutExtension) + LANG_DELIMITER + "([a-z]{2,3})")

        // Only the base file's own locale files, <base name>_<locale>.<extension> as this task
        // writes them, are removed, and not the one of the base locale.
        val localeFiles = files.filter { it.extension == filepath.extension }.mapNotNull { file ->
            localeFileName.matchEntire(file.nameWithoutExtension)?.let { Locale(it.groupValues[1]) to file }
        }.filter {
            it.first != Locale(translation.baseLocale)
        }

        localeFiles.forEach { localeFile ->
            localeFile.second.delete()
        }
    }

    private fun createTempBaseFile(
        genTranslationDir: File,
        filepath: File,
        properties: Properties,
        breakLineEscape: String,
    ): File {
        val baseFilePath = File(
            genTranslationDir,
            filepath.nameWithoutExtension + ".txt"
        )
        // Newlines in a value are replaced by breakLineEscape so each value stays on one line, and
        // shortcodes are emojified; formatResourceTarget reverses both.
        val baseFileValues = properties.values.map { value ->
            EmojiUtils.emojify(value.toString().replace("\n", breakLineEscape))
        }.joinToString("\n")

        baseFilePath.writeText(baseFileValues)
        return baseFilePath
    }

    /**
     * Looks up the container registered under CorePluginOld.EXT_SOURCE_SETS, and the cast fails if
     * something else is registered there.
     */
    val Project.sourceSets: SourceSetContainer
        get() = extensions.getByName(CorePluginOld.EXT_SOURCE_SETS) as SourceSetContainer

    val SourceSetContainer.main: NamedDomainObjectProvider<SourceSet>
        get() = named("main")

    operator fun <T> NamedDomainObjectProvider<T>.invoke(action: T.() -> Unit) =
        configure(action)

}
