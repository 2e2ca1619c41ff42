package net.selvotec.mod.utils.data

import kotlinx.serialization.Serializable

/** A cloud slot as the status lists it: its name, version, size in bytes and last upload time. */
@Serializable
data class CloudSlotMeta(val slot: String, val version: Int = 0, val size: Int = 0, val updatedAt: Long? = null)
