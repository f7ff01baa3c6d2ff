package org.tortedex.toolkits.divvy

/**
 * Base of the batch job settings; each job is known by its name.
 */
abstract class ResourceBatchJobConfiguration(val name: String)
