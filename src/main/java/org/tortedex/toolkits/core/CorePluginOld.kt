/*
 * Older plugin variant that creates an app-config extension seeded from the project's properties
 * and registers translate, icon-resize, upgrade, release and BOM-check tasks. After evaluation it
 * generates a Java BuildConfigs class. It adds the group, version, friendly version and project
 * code to the build configs and infers a package from the first non-empty main Java source dir
 * when none is set. It then writes BuildConfigs.java under the generated dir in the build dir and
 * adds that dir to the main source set. A subproject also hands its upgrade tasks to the root
 * project's BOM map.
 */
package org.tortedex.toolkits.core

import java.io.File
import org.tortedex.toolkits.taskName
import org.tortedex.toolkits.core.exts.AppConfigsExtension
import org.tortedex.toolkits.core.exts.BuildConfigsExtension
import org.tortedex.toolkits.core.exts.IconResizeExtension
import org.tortedex.toolkits.core.tasks.CheckBomTask
import org.tortedex.toolkits.core.tasks.IconResizeTask
import org.tortedex.toolkits.core.tasks.ReleaseTask
import org.tortedex.toolkits.core.tasks.TranslateTask
import org.tortedex.toolkits.core.tasks.UpgradeRevisionTask
import org.tortedex.toolkits.core.tasks.UpgradeVersionTask
import org.gradle.api.NamedDomainObjectProvider
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.SourceSetContainer

open class CorePluginOld : Plugin<Project> {

    override fun apply(target: Project) {
        val appConfigs = target.extensions.create(
            AppConfigsExtension::class.java.simpleName.decapitalize(),
            AppConfigsExtension::class.java
        ).apply {
            set(target, target.properties)
        }
        // Deferred until the build script has run, so values set in the extension's block are seen
        // when the class is generated.
        target.afterEvaluate { createBuildConfigsDir(this, appConfigs) }

        target.tasks.create(taskName(TranslateTask::class), TranslateTask::class.java) {
            group = GROUP_NAME
            description = "Translate messages resources"
        }

        target.task("greetme") {
            group = GROUP_NAME
            doLast {
                println("Greetings!")
            }
        }

        target.extensions.create(
            IconResizeExtension::class.java.simpleName.decapitalize(),
            IconResizeExtension::class.java
        )
        // Unlike the other tasks, this name is a literal rather than one derived by taskName.
        target.tasks.create("iconResize", IconResizeTask::class.java) {
            group = GROUP_NAME
            description = "Icon resize"
        }

        val upgradeVersion = target.tasks.create(taskName(UpgradeVersionTask::class), UpgradeVersionTask::class.java) {
            group = GROUP_NAME
            description = "Upgrade the version in gradle.properties"
        }
        val upgradeRevision = target.tasks.create(taskName(UpgradeRevisionTask::class), UpgradeRevisionTask::class.java) {
            group = GROUP_NAME
            description = "Upgrade the revision in gradle.properties"
        }
        target.tasks.create(taskName(ReleaseTask::class), ReleaseTask::class.java) {
            group = GROUP_NAME
            description = "Release the version through release, develop and master branches"
        }
        target.tasks.create(taskName(CheckBomTask::class), CheckBomTask::class.java) {
            group = GROUP_NAME
            description = "Enable the upgrades of the modules changed since the last tag"
        }

        // A module hands its upgrades to the root project's BOM, which checkBomTask enables or
        // disables.
        if (target != target.rootProject) {
            // If the root project has no AppConfigsExtension, or its bom is null, nothing is
            // registered.
            target.rootProject.extensions.findByType(AppConfigsExtension::class.java)
                ?.bom?.moduleToUpgrade?.put(target.name, mutableListOf(upgradeVersion, upgradeRevision))
        }
    }

    /**
     * Create build config dir
     */
    private fun createBuildConfigsDir(project: Project, appConfigs: AppConfigsExtension) {
        val configs = appConfigs.buildConfigs

        with(configs) {
            // Keys become upper snake case, e.g. "versionFriendly" becomes "VERSION_FRIENDLY".
            putAll(
                mapOf(
                    "group".camelCaseToUppercase() to appConfigs.group,
                    "version".camelCaseToUppercase() to appConfigs.version,
                    "versionFriendly".camelCaseToUppercase() to appConfigs.versionFriendly,
                    "projectCode".camelCaseToUppercase() to appConfigs.projectCode
                )
            )
        }

        // Without params or a sourceSets extension (no Java plugin), no file is written and no
        // source dir is added.
        if (configs.params.isEmpty() || project.extensions.findByName(EXT_SOURCE_SETS) == null) {
            return
        }

        if (configs.packageName == null) {
            // E.g. src/main/java holding only "com", which holds only "example", which holds
            // several entries, gives "com.example". With no non-empty dir, the empty string puts
            // the class in the default package.
            configs.packageName =
                project.sourceSets.main.get().allJava.srcDirs.firstOrNull { it.list()?.isNotEmpty() == true }
                    ?.let { sourceDir -> recursivelyFindPackage(sourceDir, "") } ?: ""
        }
        // e.g. "com.example.app" becomes "com/example/app", placed under the generated dir in the
        // build dir; the default package is the generated dir itself.
        val packageNamePath = configs.packageName!!.replace('.', '/')
        // java.io.File resolves a child path starting with "/" against the parent, so this stays
        // inside the build dir.
        val destDir = File(project.buildDir, BUILD_CONFIG_DIR)
        val outputDir = File(destDir, packageNamePath)
        // If creation fails, generation stops after the message and the source set is left
        // unchanged.
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            println("Can not create directory")
            return
        }

        val buildConfigsClassName = "BuildConfigs"
        val buildConfigsFile = File(outputDir, "${buildConfigsClassName}.java")
        val content = fillContent(configs)
        // An empty package name yields no package statement, matching the default-package
        // directory.
        val packageString = if (configs.packageName!!.isNotEmpty()) "package ${configs.packageName!!};\n" else ""
        val javaFileString = """
            |$packageString
            |public class $buildConfigsClassName {
            |$content
            |}
        """.trimMargin()
        // Overwrites the file on every configuration.
        buildConfigsFile.writeText(javaFileString)

        // The generated root, not outputDir, is added because a Java source dir must sit above the
        // package folders.
        project.sourceSets.main {
            java {
                srcDir(destDir.path)
            }
        }
    }

    /**
     * Splits before each uppercase letter and joins the uppercased pieces with "_", e.g.
     * "projectCode" gives ["project", "Code"], then "PROJECT_CODE".
     */
    private fun String.camelCaseToUppercase(): String = this
        .split("(?=\\p{Upper})".toRegex())
        .map { it.uppercase() }
        .joinToString(separator = "_")

    /**
     * Descends only while a directory holds exactly one entry and that entry is a directory. It
     * stops at a file or a directory with several entries, and the leading dot built up in name is
     * trimmed.
     */
    private fun recursivelyFindPackage(file: File, name: String): String = file.listFiles()?.let { files ->
        if (files.size == 1) {
            val currentFile = files.first()
            if (!currentFile.isFile) {
                recursivelyFindPackage(currentFile, name + "." + currentFile.name)
            } else {
                name.trim('.')
            }
        } else {
            name.trim('.')
        }
    } ?: name.trim('.')

    /**
     * Maps each param's runtime type to a Java field type. For example, "debug" to true gives "
     * public final static boolean debug = true;". Floats get an "f" suffix, longs get "L", and any
     * other type is written as a quoted String.
     */
    private fun fillContent(configs: BuildConfigsExtension): String = with(configs.params) {
        buildString {
            this@with.forEach {
                val type: String
                val value: String
                when (it.value) {
                    is String -> {
                        type = "String"
                        // Backslashes are escaped before quotes so the escapes added for quotes
                        // are not doubled.
                        value = "\"${it.value.toString().replace("\\", "\\\\").replace("\"", "\\\"")}\""
                    }
                    is Boolean -> {
                        type = "boolean"
                        value = "${it.value}"
                    }
                    is Int -> {
                        type = "int"
                        value = "${it.value}"
                    }
                    is Float -> {
                        type = "float"
                        value = "${it.value}f"
                    }
                    is Long -> {
                        type = "long"
                        value = "${it.value}L"
                    }
                    else -> {
                        type = "String"
                        value = "\"${it.value.toString().replace("\\", "\\\\").replace("\"", "\\\"")}\""
                    }
                }
                append("    public final static $type ${it.key} = $value;")
                appendLine()
            }
        }.trimEnd()
    }

    /**
     * getByName throws if the extension is absent, which is why createBuildConfigsDir checks
     * findByName first.
     */
    val Project.sourceSets: SourceSetContainer
        get() = extensions.getByName(EXT_SOURCE_SETS) as SourceSetContainer

    val SourceSetContainer.main: NamedDomainObjectProvider<SourceSet>
        get() = named("main")

    /**
     * Lets `main { ... }` configure the source set through the provider's configure.
     */
    operator fun <T> NamedDomainObjectProvider<T>.invoke(action: T.() -> Unit) = configure(action)

    companion object {
        private const val GROUP_NAME = "toolkits core"
        private const val BUILD_CONFIG_DIR = "/toolkits/generated/"
        private val VERSION_UPGRADE = listOf("version", "v", "-v")
        const val EXT_SOURCE_SETS = "sourceSets"
    }
}
