/*
 * Pairs an icon file name with a color name, both plain strings.
 */
package net.selvotec.mod.partyfinder.gui

class HypixelStat(val icon: String, val color: String)
