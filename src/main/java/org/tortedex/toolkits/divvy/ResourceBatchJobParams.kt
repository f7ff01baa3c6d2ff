/*
 * Bundles a source directory and a resource directory into one immutable value with generated
 * equality.
 */
package org.tortedex.toolkits.divvy

import java.io.File

internal data class ResourceBatchJobParams(val sourceDirectory: File, val resourceDirectory: File)
