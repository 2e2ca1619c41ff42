/*
 * A value holder pairing a group with its enabled flag, a key and a Ui; being a data class, it
 * compares by value.
 */
package net.selvotec.mod.config

private data class SubHeaderProps(
    val sub: Sub,
    val enabled: Boolean,
    val key: String,
    val ui: Ui
)
