package net.selvotec.mod.partyfinder

import net.selvotec.mod.partyfinder.api.CategoryDef
import java.util.concurrent.TimeUnit

/**
 * Which party event hints to post, and what they say in the party chat.
 */
internal object PartyEventRules {

    /** The party type of fishing parties. */
    private const val FISHING = "fishing"

    /** The area each event takes place in. */
    private val EVENT_AREAS = mapOf(
        "winter" to "Jerry's Workshop",
    )

    /** Fixed display names for events; others are built from the subcategory and category labels. */
    private val EVENT_NAMES = mapOf(
        "fishingFestival" to "Fishing Festival",
    )

    /**
     * How soon an upcoming event must open, and how long a running one must still
     * last, for a hint to be made.
     */
    private val SOON_MS = TimeUnit.HOURS.toMillis(1)
    private val WORTH_JOINING_MS = TimeUnit.MINUTES.toMillis(15)

    /** How long before the same hint kind is shown again. */
    private val REST_MS = TimeUnit.DAYS.toMillis(2)

    /**
     * Whether enough time has passed since this hint kind was last shown. A clock
     * that went backwards counts as rested.
     */
    fun rested(kind: PartyHintKind, shownAt: Map<String, Long>, now: Long): Boolean {
        // A kind never shown before is always rested.
        val last = shownAt[kind.name] ?: return true

        val elapsed = now - last
        if (0 > elapsed) return true

        // Two days is 172,800,000 ms, and exactly that much elapsed already counts as rested.
        return elapsed >= REST_MS
    }

    /**
     * The event hints worth showing, read from the calendar data of the categories.
     */
    fun due(categories: List<CategoryDef>, now: Long): List<PartyEventHint> =
        categories.flatMap { category ->
            category.subcategories.mapNotNull { sub ->
                val event = sub.event ?: return@mapNotNull null

                val startsIn = when {
                    // Upcoming: must be creatable and open within SOON_MS.
                    !sub.calendarOpen -> {
                        // Only events open for party creation are hinted before they start.
                        if (sub.createOpen != true) return@mapNotNull null
                        val opensAt = sub.calendarOpensAt ?: return@mapNotNull null
                        // An opening time already passed gives no countdown below, so the hint
                        // reads as running.
                        if (opensAt - now > SOON_MS) return@mapNotNull null
                        (opensAt - now).takeIf { it > 0 }
                    }
                    // Running: must still last at least WORTH_JOINING_MS.
                    else -> {
                        val closesAt = sub.calendarClosesAt ?: return@mapNotNull null
                        // A close time already passed gives a negative gap, so the event is
                        // dropped here too.
                        if (closesAt - now < WORTH_JOINING_MS) return@mapNotNull null
                        // A null countdown marks the event as running.
                        null
                    }
                }

                PartyEventHint(
                    event = event,
                    categoryId = category.id,
                    subId = sub.id,
                    // A fixed name if known, otherwise built from the labels.
                    label = EVENT_NAMES[event] ?: "${sub.label} ${category.label}",
                    startsInMs = startsIn,
                )
            }
        }

    /**
     * Whether this player is likely interested in the event: a fisher for a fishing
     * party, or a player standing in the event's area.
     */
    fun interested(player: PartyHintPlayer, hint: PartyEventHint): Boolean =
        (hint.partyType == FISHING && player.fishing) ||
            EVENT_AREAS[hint.event]?.equals(player.area, ignoreCase = true) == true

    /** Whether the player could be interested in any event hint at all. */
    fun anyInterest(player: PartyHintPlayer): Boolean = when {
        // Fishers count as interested wherever they stand.
        player.fishing -> true
        else -> EVENT_AREAS.values.any { it.equals(player.area, ignoreCase = true) }
    }

    /** Whether a held item is a fishing rod, read off its lore. */
    fun isRod(loreLines: List<String>): Boolean = loreLines.any { "FISHING ROD" in it }

    /** Whether a held item carries a fishing stat in its lore. */
    fun isFishingGear(loreLines: List<String>): Boolean =
        loreLines.any { it.startsWith("Fishing Speed:") || it.startsWith("Sea Creature Chance:") }

    /** The chat line announcing the event, with the queued party count if known. */
    fun announcement(hint: PartyEventHint, parties: Int?): String {
        // Minutes are truncated and raised to at least one, so 90,000 ms and 30,000 ms both read
        // as 1 minute.
        val state = hint.startsInMs?.let { ms ->
            val minutes = TimeUnit.MILLISECONDS.toMinutes(ms).coerceAtLeast(1)
            if (minutes == 1L) "starts in 1 minute" else "starts in $minutes minutes"
        } ?: "is running right now"
        // The queued count brings its own leading space, so it follows the period directly.
        return "${hint.label} $state.${listed(parties)}"
    }

    /** The chat line asking about an activity, with the queued party count if known. */
    fun announcement(activity: PartyActivity, parties: Int?): String =
        activity.question + listed(parties)

    private fun listed(parties: Int?): String = when (parties) {
        // An unknown count adds nothing, while zero reads as "0 parties are queued."
        null -> ""
        1 -> " 1 party is queued."
        else -> " $parties parties are queued."
    }
}
