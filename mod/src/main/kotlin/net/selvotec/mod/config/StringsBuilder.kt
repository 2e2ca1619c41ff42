/*
 * Builder fields for a string-array setting, plus an optional template.
 */
package net.selvotec.mod.config

class StringsBuilder internal constructor(id: String) : TypeBuilder(id) {
    var template: String? = null
}
