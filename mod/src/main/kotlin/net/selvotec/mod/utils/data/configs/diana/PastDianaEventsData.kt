package net.selvotec.mod.utils.data.configs.diana

/** The mayor trackers of earlier Diana events. */
data class PastDianaEventsData(var events: MutableList<DianaTrackerMayorData> = mutableListOf())
