/*
 * Holds three strings, compared and hashed by value, so usable as map keys.
 */
package net.selvotec.mod.profileviewer

data class PerValue(val subType: String, val statId: String, val optionId: String)
