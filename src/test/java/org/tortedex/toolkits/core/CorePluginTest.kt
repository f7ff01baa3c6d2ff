/*
 * Drives the core plugin, and in places core-old, through the test runner. Most tests write a
 * build script into a temporary directory, run tasks with build and check the files produced.
 * extensionsHelpers instead applies the plugin directly to a ProjectBuilder project to check the
 * extension helpers. The translation test gives one project under each plugin the same settings,
 * so both are held to the same output. Images are written and read with ImageIO, and only their
 * widths are compared.
 */
package org.tortedex.toolkits.core

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.tortedex.toolkits.build
import org.tortedex.toolkits.core.exts.BomExtension
import org.tortedex.toolkits.core.exts.TranslationExtension
import org.tortedex.toolkits.failure

class CorePluginTest {

    @TempDir
    lateinit var dir: File

    private fun write(path: String, text: String) = File(dir, path).apply { parentFile.mkdirs(); writeText(text) }

    /**
     * Writes a blank ARGB PNG of the given size into the file that write creates.
     */
    private fun image(path: String, width: Int, height: Int) =
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", write(path, ""))

    private fun width(path: String) = ImageIO.read(File(dir, path)).width

    @Test
    fun greetme() {
        write("build.gradle", "apply plugin: 'org.tortedex.toolkits.core'\n")
        // build captures standard output, so the greeting must be printed there.
        assertTrue(build(dir, "greetme").contains("Greetings!"))
    }

    @Test
    fun translateUnderEachPluginsSettings() {
        // The command upper-cases the input file into the output file, so the expected translation
        // is the base text in capitals. ${'$'} leaves a literal dollar sign for Groovy to expand.
        val settings = """
            baseLocale = 'en'
            baseFilepath = 'messages/app_strings.properties'
            locales = ['fr']
            translateCommand { from, to, input, output -> "sh -c \"tr a-z A-Z < ${'$'}input > ${'$'}output\"".toString() }
        """.trimIndent()
        write("build.gradle", "apply plugin: 'java'\napply plugin: 'org.tortedex.toolkits.core'\ntranslationExtension {\n$settings\n}\n")
        // m applies core-old and passes the same settings through appConfigsExtension.translation;
        // loadProject treats m as a child because it holds a build.gradle.
        write("m/build.gradle", "apply plugin: 'java'\napply plugin: 'org.tortedex.toolkits.core-old'\n" +
            "appConfigsExtension { translation { it.with {\n$settings\n} } }\n")
        for (module in listOf("", "m/")) {
            // Each module gets a base file with a comment and an unspaced key, an it file for a
            // locale outside locales, and a file with another base name.
            write("${module}src/main/resources/messages/app_strings.properties", "# greeting\nhello = Hello\nbye=Good bye\n")
            write("${module}src/main/resources/messages/app_strings_it.properties", "hello=stale\n")
            write("${module}src/main/resources/messages/errors_en.properties", "x=1\n")
        }

        build(dir, "translateTask", ":m:translateTask")

        for (module in listOf("", "m/")) {
            val messages = File(dir, "${module}src/main/resources/messages")
            // The fr file keeps the comment, loses the spaces around =, and holds each value
            // upper-cased.
            assertEquals("# greeting\nhello=HELLO\nbye=GOOD BYE\n", File(messages, "app_strings_fr.properties").readText())
            // A locale file of the base name that is not in locales is deleted, while files of
            // other names and the base file itself remain.
            assertFalse(File(messages, "app_strings_it.properties").exists())
            assertTrue(File(messages, "errors_en.properties").exists())
            assertTrue(File(messages, "app_strings.properties").exists())
        }
    }

    @Test
    fun iconResize() {
        write("build.gradle", "apply plugin: 'org.tortedex.toolkits.core'\n" +
            "iconResizeExtension { stagingDir = \"${'$'}projectDir/staging\"; resourceDir = \"${'$'}projectDir/res\" }\n")
        File(dir, "res").mkdir()
        // name@24 states a size in its file name and plain states none.
        image("staging/name@24.png", 48, 24)
        image("staging/plain.png", 40, 40)

        build(dir, "iconResizeTask")

        // For name@24 each width is 24 times the scale: 2.0x gives 48 and 0.75x gives 18.
        assertEquals(48, width("res/name@2.0x.png"))
        assertEquals(18, width("res/name@0.75x.png"))
        // With no size in its name, plain's 40-pixel image gives 10 at 1.0x and its full 40 at
        // 4.0x.
        assertEquals(10, width("res/plain@1.0x.png"))
        assertEquals(40, width("res/plain@4.0x.png"))
    }

    @Test
    fun extensionsHelpers() {
        // No build runs here; the plugin is applied to a ProjectBuilder project to check the
        // generic helpers used on it.
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply("org.tortedex.toolkits.core")

        project.configure<TranslationExtension> { baseLocale = "en" }
        val bom = project.extensions.create<BomExtension>("bom")

        // configure changed the very extension the plugin registered, as this read shows.
        assertEquals("en", project.extensions.getByType(TranslationExtension::class.java).baseLocale)
        assertEquals(bom, project.extensions.findByType(typeOf<BomExtension>()))
        // BomExtension was added only as an extension, so the convention lookup gives null.
        assertNull(project.convention.findPlugin<BomExtension>())
    }

    @Test
    fun refusedSettings() {
        write("build.gradle", "apply plugin: 'java'\napply plugin: 'org.tortedex.toolkits.core'\n" +
            "translationExtension { baseFilepath = 'missing.properties'; translateCommand { a, b, c, d -> 'true' } }\n" +
            "iconResizeExtension { stagingDir = \"${'$'}projectDir/staging\"; resourceDir = \"${'$'}projectDir/missing\" }\n")
        File(dir, "staging").mkdir()
        // The missing base file fails translateTask, and the missing resourceDir fails
        // iconResizeTask even though the staging dir exists.
        assertEquals("Invalid baseFilepath parameter was passed", failure { build(dir, "translateTask") })
        assertTrue(failure { build(dir, "iconResizeTask") }!!.startsWith("Resource dir not exists or not valid"))

        // A failed translation command fails the task.
        write("src/main/resources/strings.properties", "a=b\n")
        write("build.gradle", "apply plugin: 'java'\napply plugin: 'org.tortedex.toolkits.core'\n" +
            "translationExtension { baseFilepath = 'strings.properties'; locales = ['fr']; translateCommand { a, b, c, d -> 'false' } }\n")
        assertEquals("Translation failed for locales: [fr]", failure { build(dir, "translateTask") })

        // The old plugin's iconResize does the same work, and refuses a staging file with no extension.
        write("build.gradle", "apply plugin: 'org.tortedex.toolkits.core-old'\n" +
            "iconResizeExtension { stagingDir = \"${'$'}projectDir/staging\"; resourceDir = \"${'$'}projectDir\" }\n")
        // icon. has a dot with nothing after it, which core-old's iconResize refuses with the
        // staging-dir message.
        write("staging/icon.", "")
        assertTrue(failure { build(dir, "iconResize") }!!.startsWith("Staging dir not exists or not valid"))
    }
}
