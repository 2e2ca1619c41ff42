/*
 * Three possible results for a slot, stored in ScannedSlot.state.
 */
package net.selvotec.mod.diana.guide

enum class SlotState { HAVE, MISSING, UNKNOWN }
