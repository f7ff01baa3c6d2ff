/*
 * Collects named build-config values into one map. The typed put methods store directly, put
 * dispatches on runtime type, and putAll drops null keys or values before dispatching.
 */
package org.tortedex.toolkits.core.exts

import org.tortedex.toolkits.core.CorePluginOld

open class BuildConfigsExtension {

    val params: MutableMap<String, Any> = mutableMapOf()
    var packageName: String? = null

    fun putString(fieldName: String, value: String) {
        // A repeated field name overwrites the earlier value.
        params[fieldName] = value
    }

    fun putBoolean(fieldName: String, value: Boolean) {
        params[fieldName] = value
    }

    fun putInt(fieldName: String, value: Int) {
        params[fieldName] = value
    }

    fun putFloat(fieldName: String, value: Float) {
        params[fieldName] = value
    }

    fun putLong(fieldName: String, value: Long) {
        params[fieldName] = value
    }

    /**
     * Only String, Boolean, Int, Float and Long are accepted; a Double such as 1.0 throws, with
     * CorePluginOld's name in the message.
     */
    fun put(fieldName: String, value: Any) {
        when (value) {
            is String -> putString(fieldName, value)
            is Boolean -> putBoolean(fieldName, value)
            is Int -> putInt(fieldName, value)
            is Float -> putFloat(fieldName, value)
            is Long -> putLong(fieldName, value)
            else -> throw IllegalArgumentException("${CorePluginOld::class.simpleName} error: Type of value $value is not supported")
        }
    }

    /**
     * Entries are put in map order, so an unsupported value throws after the earlier entries are
     * already stored.
     */
    fun putAll(map: Map<String?, Any?>) {
        map
            .filter { it.key != null && it.value != null }
            .forEach { put(it.key!!, it.value!!) }
    }

    override fun toString(): String {
        return "BuildConfig(params=$params)"
    }


}
