/*
 * Holds a group's title, description and condition, which defaults to true.
 */
package net.selvotec.mod.config

class SubBuilder {
    var title: String = ""
    var description: String = ""
    var condition: () -> Boolean = { true }
}
