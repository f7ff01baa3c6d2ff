/*
 * Keeps the resource type names drawable and mipmap together in one shared list.
 */
package org.tortedex.toolkits.divvy

internal val RESOURCE_TYPES = listOf("drawable", "mipmap")
