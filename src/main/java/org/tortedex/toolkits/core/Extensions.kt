/*
 * Kotlin helpers over Gradle's Convention and ExtensionContainer that use reified type parameters,
 * so callers name the type only once instead of passing class objects.
 */
package org.tortedex.toolkits.core

import kotlin.reflect.KClass
import org.gradle.api.Project
import org.gradle.api.plugins.Convention
import org.gradle.api.plugins.ExtensionContainer
import org.gradle.api.reflect.TypeOf

/**
 * Configures an existing object found by type, or else a convention plugin. If neither exists, it
 * hands the block to convention.configure.
 */
inline fun <reified T : Any> Project.configure(noinline configuration: T.() -> Unit) {
    val type = typeOf<T>()
    when (val found = convention.findByType(type) ?: convention.findPlugin<T>()) {
        null -> convention.configure(type, configuration)
        else -> found.configuration()
    }
}

/**
 * The anonymous subclass captures T's full generic type for Gradle.
 */
inline fun <reified T : Any> typeOf(): TypeOf<T> = object : TypeOf<T>() {}

inline fun <reified T : Any> Convention.findPlugin(): T? =
    findPlugin(T::class)

fun <T : Any> Convention.findPlugin(conventionType: KClass<T>): T? =
    findPlugin(conventionType.java)

inline fun <reified T : Any> ExtensionContainer.create(name: String, vararg constructionArguments: Any?): T =
    create(name, T::class.java, *constructionArguments)
