/*
 * Settings for resizing icons from a staging directory into a resource directory at chosen
 * densities. validate checks them in order and throws ExtensionValidationException at the first
 * failure.
 */
package org.tortedex.toolkits.core.exts

import java.io.File

import org.tortedex.toolkits.ExtensionValidationException
import org.tortedex.toolkits.ValidateExtension

open class IconResizeExtension: ValidateExtension() {

    private companion object {
        /**
         * Case-sensitive, so "icon.PNG" fails, and so does a name ending in a bare dot.
         */
        val regexStagingImages = Regex(".+\\.(png|jpeg|jpg)")
    }

    /**
     * Defaults to all six densities in declaration order.
     */
    var densities: List<Density> = Density.values().toList()
    var stagingDir: String = ""
    var resourceDir: String = ""
    var overwriteExisting: Boolean = false

    override fun validate() {
        if (densities.isEmpty()) {
            throw ExtensionValidationException("Densities are empty")
        }

        val staging = File(stagingDir)
        // listFiles returns null for a missing path or a plain file. An empty directory passes the
        // name check, since all on an empty array is true.
        val files = staging.listFiles()
        if (stagingDir.isEmpty()
            || !staging.exists()
            || files == null
            || !files.all { regexStagingImages.matches(it.name) }
        ) {
            throw ExtensionValidationException("Staging dir not exists or not valid: $stagingDir")
        }

        if (resourceDir.isEmpty() || !File(resourceDir).exists()) {
            throw ExtensionValidationException("Resource dir not exists or not valid: $resourceDir")
        }
    }

    /**
     * scale runs from 0.75 for LDPI to 4 for XXXHDPI, with MDPI at 1.
     */
    enum class Density(val scale: Float) {
        LDPI(0.75F),
        MDPI(1F),
        HDPI(1.5F),
        XHDPI(2F),
        XXHDPI(3F),
        XXXHDPI(4F)
    }
}
