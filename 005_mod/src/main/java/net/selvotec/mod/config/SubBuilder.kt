/*
 * Mutable settings for a group; an empty title makes the group untitled and so not toggleable.
 */
package net.selvotec.mod.config

class SubBuilder {
    var title = ""
    var description = ""
    var condition: () -> Boolean = { true }
}
