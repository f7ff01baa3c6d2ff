/*
 * Three release-flow switches, all enabled by default.
 */
package org.tortedex.toolkits.core.exts

class SettingsExtension {
    var shouldCreateReleaseBranch: Boolean = true
    var shouldPushOrigin: Boolean = true
    var shouldReleaseMergeDevelop: Boolean = true
}
