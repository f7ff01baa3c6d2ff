package org.tortedex.toolkits.divvy

/**
 * Vector job settings; the name is passed unchanged to the base configuration.
 */
class VectorJobConfiguration(name: String) : ResourceBatchJobConfiguration(name) {
    /**
     * Whether missing stops in vector images get repaired. Enabled by default.
     */
    var repairMissingStops: Boolean = true
}
