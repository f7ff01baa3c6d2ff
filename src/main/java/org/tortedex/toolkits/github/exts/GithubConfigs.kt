/*
 * Holds a mutable set of module names, defaulting to an empty insertion-ordered set.
 */
package org.tortedex.toolkits.github.exts

import java.util.LinkedHashSet

open class GithubConfigs {
    var publishModules: Set<String> = LinkedHashSet()
}
