package net.selvotec.mod.utils.events.impl.diana

/** A burrow was dug: step [current] of a chain of [max] burrows, as the server tells it. */
class BurrowDugEvent(val current: Int, val max: Int)
