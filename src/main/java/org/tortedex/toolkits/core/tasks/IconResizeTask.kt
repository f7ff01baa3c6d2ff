package org.tortedex.toolkits.core.tasks

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.round
import net.coobird.thumbnailator.Thumbnails
import org.tortedex.toolkits.ExtensionValidationException
import org.tortedex.toolkits.core.exts.IconResizeExtension
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

abstract class IconResizeTask : DefaultTask() {
    private companion object {
        val stagingRegex = Regex("(.+)@(\\d+)\\.(.+)")
    }

    /**
     * Resolved on first access, which happens inside execute rather than when the task is created.
     */
    private val extension: IconResizeExtension by lazy {
        project.extensions.findByType(IconResizeExtension::class.java)
            ?: throw ExtensionValidationException("Extension not found: ${IconResizeExtension::class.simpleName}")
    }

    @TaskAction
    fun execute() {
        extension.validate()

        // listFiles returns null when stagingDir is not a directory, so the task then fails here
        // with a NullPointerException.
        val stagingFiles = File(extension.stagingDir).listFiles()!!

        // matching <file_name>@<dip>.<extension>
        stagingFiles.forEach { stagingFile ->
            val result = stagingRegex.find(stagingFile.name)

            if(result != null && result.groupValues.size == 4) {
                resizeWithSpecSize(result, stagingFile)
            } else {
                resizeWithOriginalSize(stagingFile)
            }
        }
    }

    private fun resizeWithSpecSize(result: MatchResult, stagingFile: File) {
        val name = result.groupValues[1]
        val dip = result.groupValues[2].toInt()
        val fileExt = result.groupValues[3]

        val sourceImage: BufferedImage = ImageIO.read(stagingFile)
        processDensities(sourceImage, name, fileExt, dip)
        sourceImage.flush()
    }

    private fun resizeWithOriginalSize(stagingFile: File) {
        val sourceImage = ImageIO.read(stagingFile)

        val width = sourceImage.width
        val maximumDensity = IconResizeExtension.Density.XXXHDPI
        // The source is taken as the XXXHDPI rendering, so its width divided by that scale,
        // rounded, recovers the base dip.
        val dip = round(width/maximumDensity.scale).toInt()

        processDensities(sourceImage, stagingFile.nameWithoutExtension, stagingFile.extension, dip)
        sourceImage.flush()
    }

    private fun processDensities(
        sourceImage: BufferedImage,
        name: String,
        fileExt: String,
        dip: Int
    ) {
        val width = sourceImage.width
        val height = sourceImage.height
        // Output height comes from width through this ratio. For example, a 100x50 source gives
        // 0.5, so dip 24 at scale 2 yields a 48x24 file.
        val heightScale = height.toFloat() / width.toFloat()

        extension.densities.forEach { density ->
            val outFile = File(extension.resourceDir, "${name}@${density.scale}x.${fileExt}")

            // Skips only this density; the remaining densities are still written.
            if (!extension.overwriteExisting && outFile.exists()) return@forEach

            Thumbnails.of(sourceImage)
                .width(round(dip * density.scale).toInt())
                .height(round(dip * density.scale * heightScale).toInt())
                .toFile(outFile)
        }
    }
}
