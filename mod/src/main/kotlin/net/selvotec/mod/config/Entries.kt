/*
 * Returns the collection itself when already a List, otherwise a copy.
 */
package net.selvotec.mod.config

fun <T> Collection<T>.asList(): List<T> = this as? List<T> ?: toList()
