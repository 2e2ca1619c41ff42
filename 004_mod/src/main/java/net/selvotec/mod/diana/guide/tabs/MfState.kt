package net.selvotec.mod.diana.guide.tabs

/** One source's status against your profile. */
internal enum class MfState { HAVE, MISSING, UNKNOWN, SOMETIMES }
