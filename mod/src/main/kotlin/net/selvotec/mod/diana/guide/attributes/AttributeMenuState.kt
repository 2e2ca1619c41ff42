package net.selvotec.mod.diana.guide.attributes

import kotlinx.serialization.Serializable

/**
 * Persisted state for the attribute menu.
 */
@Serializable
data class AttributeMenuState(
    /** Attribute names mapped to their levels. */
    val levels: Map<String, AttributeRead> = emptyMap(),
    /** Timestamp when the attribute data was last read (0 = not set). */
    val readAt: Long = 0L,
    /** Which menu pages have been read. */
    val pagesRead: Set<Int> = emptySet(),
    /** Total number of pages in the menu (null = unknown). */
    val pageCount: Int? = null,
    /** Timestamp when the data was last syphoned (0 = not set). */
    val syphonedAt: Long = 0L,
    /** True when the attribute data was missed. */
    val missed: Boolean = false,
)
