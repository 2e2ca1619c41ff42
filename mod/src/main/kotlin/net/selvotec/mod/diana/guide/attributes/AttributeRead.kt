package net.selvotec.mod.diana.guide.attributes

import kotlinx.serialization.Serializable

/** Aktueller Stand eines Attributs. */
@Serializable
data class AttributeRead(
    val level: Int? = null,
    val toNext: Int? = null,
)
