package net.selvotec.mod.customizer

import java.util.WeakHashMap
import java.util.function.Supplier
import net.minecraft.ChatFormatting
import net.minecraft.client.multiplayer.PlayerInfo
import net.minecraft.network.chat.Component
import net.selvotec.mod.SBOKotlin

/**
 * Recolors and adds the logo to tab entries of customized players. Tab names
 * may carry rank prefixes (`[VIP] Name`), so the first word is not
 * guaranteed to be the player's name.
 */
internal object CustomizerTab {

    /**
     * Matches a name at the start or right after "] ", 1 to 16 letters, digits or underscores. For
     * example, "[VIP] Steve" yields "Steve", and the "VIP" inside the brackets is never picked.
     */
    private val NAME = Regex("(?:^|] )([A-Za-z0-9_]{1,16})")

    private class TabEntry(val display: Component, val listVersion: String?, val player: String?)
    /** player info → (tab line, list version) → resolved name, so [tabPlayerIn] only runs again when the line or the list changes. */
    private val tabCache = WeakHashMap<PlayerInfo, TabEntry>()

    /** Set while [undecoratedTab] runs, so tab lines are read undecorated. */
    private var readingUndecorated = false
    fun clearCache() { synchronized(tabCache) { tabCache.clear() } }

    /** Runs [block]; on failure logs the first error and returns [fallback]. */
    private inline fun <T> guarded(fallback: T, block: () -> T): T = try {
        block()
    } catch (e: Exception) {
        // The flag is shared by all calls, so only the first failure is ever logged.
        if (!SboCustomizer.loggedError) {
            SboCustomizer.loggedError = true
            SBOKotlin.logger.error("[SboCustomizer] decorating failed, showing the line without customizer", e)
        }
        fallback
    }

    /** Decorates a vanilla tab line; the line itself comes back when there is nothing to do. */
    fun decorateTab(info: PlayerInfo, line: Component): Component = guarded(line) {
        if (readingUndecorated) return@guarded line
        if (!SboCustomizer.showInTab && SboCustomizer.team.isEmpty() && SboCustomizer.own() == null) return@guarded line
        if (SboCustomizer.byUuid.isEmpty() && SboCustomizer.tabTags.isEmpty()) return@guarded line
        val name = tabPlayerOf(info) ?: return@guarded line
        if (!SboCustomizer.shown(SboCustomizer.showInTab, name)) return@guarded line
        decorateTab(line, name)
    }

    /** Runs [read] with the tab decoration switched off. */
    fun <T> undecoratedTab(read: Supplier<T>): T {
        readingUndecorated = true
        try {
            return read.get()
        } finally {
            // Reset in finally so a failing read does not leave the decoration switched off.
            readingUndecorated = false
        }
    }

    /** Tab line handed over as plain text; null when it is empty or nothing changes. */
    fun decorateSbaTab(line: String): Component? =
        if (line.isEmpty()) null else decorateSkyHanniTab(Component.literal(line))

    /** Decorated copy of a tab line, or null when there is nothing to add. */
    fun decorateSkyHanniTab(line: Component?): Component? = guarded(null) {
        if (line == null) return@guarded null
        if (!SboCustomizer.showInTab && SboCustomizer.team.isEmpty() && SboCustomizer.own() == null) return@guarded null
        if (SboCustomizer.byName.isEmpty() && SboCustomizer.tabTags.isEmpty()) return@guarded null
        // Formatting codes are removed first so they cannot split or hide the name.
        val plain = ChatFormatting.stripFormatting(line.string) ?: return@guarded null
        val name = tabPlayerIn(plain)?.takeIf { SboCustomizer.shown(SboCustomizer.showInTab, it) }
            ?: return@guarded null
        val decorated = decorateTab(line, name)
        // Getting the same instance back means nothing was added, which callers receive as null.
        if (decorated === line) null else decorated
    }

    /** Decorates a tab line whose player name is already known. */
    fun decorateNamedTab(line: Component, player: String?): Component = guarded(line) {
        if (player == null || (!SboCustomizer.showInTab && SboCustomizer.team.isEmpty() && SboCustomizer.own() == null)) return@guarded line
        val key = player.lowercase()
        if (key !in SboCustomizer.byName && key !in SboCustomizer.tabTags) return@guarded line
        if (!SboCustomizer.shown(SboCustomizer.showInTab, player)) return@guarded line
        decorateTab(line, player)
    }

    private fun decorateTab(line: Component, player: String): Component {
        val recolored = CustomizerRecolor.recolored(line, player, "tab", SboCustomizer.tabTags[player.lowercase()])
        val logo = SboCustomizer.byName[player.lowercase()]?.shows("logo", "tab") ?: false
        // Appends to a copy so the recolored component itself is not changed.
        return if (logo) recolored.copy().append(" ").append(SboCustomizer.logo()) else recolored
    }

    private fun tabPlayerOf(info: PlayerInfo): String? {
        SboCustomizer.byUuid[info.profile.id]?.let { return it.name }
        // A team member only counts when a tab tag exists for their name.
        SboCustomizer.team[info.profile.id]?.takeIf { it.name.lowercase() in SboCustomizer.tabTags }
            ?.let { return it.name }

        // Without a custom display name there is no text to find a name in.
        val display = info.tabListDisplayName ?: return null
        val listVersion = SboCustomizer.version
        synchronized(tabCache) {
            // A hit needs the very same display instance and list version, so a replaced line or a
            // changed list is parsed again.
            tabCache[info]?.takeIf { it.display === display && it.listVersion == listVersion }
                ?.let { return it.player }
        }
        val player = ChatFormatting.stripFormatting(display.string)?.let { tabPlayerIn(it) }
        // Null results are cached too, so lines without a known player are not parsed on every
        // frame.
        synchronized(tabCache) { tabCache[info] = TabEntry(display, listVersion, player) }
        return player
    }

    /** The first name in the text that has a customizer or a tab tag. */
    private fun tabPlayerIn(text: String): String? = NAME.findAll(text.trim())
        .map { it.groupValues[1] }
        .firstOrNull {
            // The maps are looked up by lowercase name.
            val key = it.lowercase()
            key in SboCustomizer.byName || key in SboCustomizer.tabTags
        }

}
