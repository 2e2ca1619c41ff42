/*
 * Declares the settings for rare mythological mobs as one configuration category object. Each
 * setting is a var delegated to a builder (boolean, options, color, double, int or strings). A
 * trailing lambda on each builder sets its name, description and, where needed, a dependency,
 * range, slider or alpha flag. Kotlin runs an object's property initializers and init blocks in
 * the order they are written, so the sub blocks that set section titles are interleaved with the
 * settings, and moving a declaration moves it relative to those sections. The single button near
 * the end reads the four spawn-message settings and prints them to chat.
 */
package net.selvotec.mod.settings.categories

import java.awt.Color
import net.selvotec.mod.config.Category
import net.selvotec.mod.diana.DropMessages
import net.selvotec.mod.diana.RareMob
import net.selvotec.mod.utils.chat.Chat

/**
 * As a Kotlin object this is one shared instance, initialized on first access, so every reader
 * sees the same setting values.
 */
object RareMobs : Category("Rare Mobs") {
    override val description: String = "Inquisitor, Manticore, King Minos and Sphinx: sharing, highlights, lootshare, alerts and spawn messages."

    /**
     * This runs before the delegates declared below it are created, so each section title precedes
     * the settings that follow it in source order.
     */
    init {
        sub {
            title = "Sharing"
        }
    }

    /**
     * Reads and writes of this var go through the delegate returned by boolean(true), not a plain
     * backing field; true is only the default value.
     */
    var shareRareMob by boolean(true) {
        name = literal("Share Rare-Mob")
        description = literal("Sends the coordinates of rare mobs to your party or public chat. (King, Manti, Sphinx, Inq)")
    }

    var shareRareMobInPublicChat by boolean(false) {
        name = literal("Share Rare-Mob in Public Chat")
        // depends takes a property reference rather than the current value, so the link to
        // shareRareMob is kept as a reference instead of a snapshot taken at construction.
        depends(::shareRareMob)
        description = literal("Send rare mob coordinates to public chat instead of party chat.")
    }

    /**
     * The same four RareMob constants are passed to ShareMobs, ReceiveMobs and NoShurikenMobs, so
     * adding a mob type means updating all three lists.
     */
    var ShareMobs by options(RareMob.INQ, RareMob.MANTICORE, RareMob.KING, RareMob.SPHINX) {
        name = literal("Mobs to Share")
        depends(::shareRareMob)
        description = literal("Select which mobs to share.")
    }

    var receiveRareMob by boolean(true) {
        name = literal("Receive Rare-Mob")
        description = literal("Create a waypoint when someone in your party shares a rare mob. (King, Manti, Sphinx, Inq)")
    }

    var ReceiveMobs by options(RareMob.INQ, RareMob.MANTICORE, RareMob.KING, RareMob.SPHINX) {
        name = literal("Mobs to Receive")
        depends(::receiveRareMob)
        description = literal("Select which mobs to receive.")
    }

    var scanWorldForRareMob by boolean(true) {
        name = literal("Scan World for Rare-Mob")
        description = literal("Create a waypoint when finding a rare mob entity in a loaded chunk automatically. (King, Manti, Sphinx, Inq)")
    }

    init {
        sub {
            title = "Highlight"
        }
    }

    var HighlightRareMobs by boolean(true) {
        name = literal("Highlight Rare Mobs")
        description = literal("Highlights rare mobs (King, Manti, Sphinx, Inq) with a glowing effect.")
    }

    /**
     * Color(float, float, float) scales each channel by 255 and rounds, with alpha fixed at 1, so
     * .rgb here is 0xFFFF59BF (255, 89, 191). The other defaults are 0xFF007300, 0xFFFF8C00 and
     * 0xFF59CCFF.
     */
    var MinosInquisitorGlowColor by color(Color(1f, 0.35f, 0.75f).rgb) {
        name = literal("Minos Inquisitor Glow Color")
        depends(::HighlightRareMobs)
        description = literal("Glow color for Minos Inquisitor.")
        // All four glow colors set allowAlpha, so a stored value can carry an alpha byte other
        // than the 0xFF that the defaults have.
        allowAlpha = true
    }

    var ManticoreGlowColor by color(Color(0f, 0.45f, 0f).rgb) {
        name = literal("Manticore Glow Color")
        depends(::HighlightRareMobs)
        description = literal("Glow color for Manticore.")
        allowAlpha = true
    }

    var KingMinosGlowColor by color(Color(1f, 0.55f, 0f).rgb) {
        name = literal("King Minos Glow Color")
        depends(::HighlightRareMobs)
        description = literal("Glow color for King Minos.")
        allowAlpha = true
    }

    var SphinxGlowColor by color(Color(0.35f, 0.8f, 1f).rgb) {
        name = literal("Sphinx Glow Color")
        depends(::HighlightRareMobs)
        description = literal("Glow color for Sphinx.")
        allowAlpha = true
    }

    init {
        sub {
            title = "Lootshare"
        }
    }

    var lootshareDisplay by boolean(true) {
        name = literal("Lootshare Display")
        description = literal(
            "In a party, shows Lootshared above rare mobs you did not spawn. " +
            "Grey and struck through until you hit 1% of its max HP, then aqua. " +
            "Mobs you don't share or receive are skipped."
        )
    }

    var lootshareMessage by boolean(true) {
        name = literal("Lootshare Message")
        description = literal("Sends a party chat message once you dealt enough damage to lootshare a rare mob.")
    }

    /**
     * The default array has exactly one entry. The text setting depends on lootshareMessage, which
     * is declared just above it.
     */
    var lootshareText by strings(arrayOf("Lootshare Secured")) {
        name = literal("Lootshare Message Text")
        since = "0.7.2-beta.2"
        description = literal(
            "The lootshare party message, \"Lootshare Secured\" when empty. Use {mob} for the mob's name. " +
            "Colors can be used with & and a color code (stripped when sending to party). " +
            "[SBO-LS] is added at the end, so SBO users in your party see you lootshared."
        )
        depends(::lootshareMessage)
    }

    var lootsharePartyOverlay by boolean(false) {
        name = literal("Lootshare Party Overlay")
        description = literal(
            "While a rare mob is around, lists your party in red until they sent the SBO lootshare message, then aqua. " +
            "/sboguis to move it."
        )
        // Two references are passed, so this overlay is tied to both lootshareDisplay and
        // lootshareMessage, not to just one of them.
        depends(::lootshareDisplay, ::lootshareMessage)
    }

    init {
        sub {
            title = "Alerts"
        }
    }

    /**
     * Stored as a double, so fractional values are allowed; 0.0 is the default for both HP alert
     * settings.
     */
    var hpAlert by double(0.0) {
        name = literal("HP Alert")
        description = literal("Sends a title alert when a Rare Mob is below the set HP value in Million. (0 to disable)")
    }

    var soundHpAlert by double(0.0) {
        name = literal("Sound HP Alert")
        description = literal("Sends the Low HP sound when the Rare Mob is below the set HP value in Million. (0 to disable)")
    }

    var noShurikenOverlay by boolean(true) {
        name = literal("No Shuriken Overlay")
        description = literal("Shows an overlay when the RareMob has no shuriken applied, /sboguis to move it.")
    }

    var NoShurikenMobs by options(RareMob.INQ, RareMob.MANTICORE, RareMob.KING, RareMob.SPHINX) {
        name = literal("Mobs to Check")
        depends(::noShurikenOverlay)
        description = literal("Select which mobs to check for shuriken.")
    }

    var mythosMobHp by boolean(true) {
        name = literal("Mythos Mob Infos")
        description = literal("Displays HP and your lootshare status of mythological mobs near you, /sboguis to move it.")
    }

    init {
        sub {
            title = "Spawn Title"
            description = "Fade-in, display and fade-out ticks of the title shown when a rare mob spawns. Enter 0 in all three to disable the titles."
        }
    }

    /**
     * The three title timings share the same 0..100 range and slider style. The defaults are 0, 60
     * and 0, so by default only the stay time is non-zero.
     */
    var rareMobTitleFadeInTime by int(0) {
        name = literal("Fade In Time")
        description = literal("Fade-in (ticks) for rare mob titles.")
        range = 0..100
        slider = true
    }

    var rareMobTitleStayTime by int(60) {
        name = literal("Stay Time")
        description = literal("Display time (ticks) for rare mob titles.")
        range = 0..100
        slider = true
    }

    var rareMobTitleFadeOutTime by int(0) {
        name = literal("Fade Out Time")
        description = literal("Fade-out (ticks) for rare mob titles.")
        range = 0..100
        slider = true
    }

    init {
        sub {
            title = "Spawn Messages"
            description = "Sent 5 seconds after the mob spawned. Use {since} for mobs since the mob and {chance} for the mob chance. Leave empty to disable."
        }
    }

    /**
     * Each spawn text defaults to a one-element array holding an empty string, so index 0 exists
     * when the test button reads it.
     */
    var announceInqText by strings(arrayOf("")) {
        name = literal("Inquisitor")
        description = literal("Sends a text on Inq spawn.")
    }

    var announceMantiText by strings(arrayOf("")) {
        name = literal("Manticore")
        description = literal("Sends a text on Manti spawn.")
    }

    var announceKingText by strings(arrayOf("")) {
        name = literal("King Minos")
        description = literal("Sends a text on King spawn.")
    }

    var announceSphinxText by strings(arrayOf("")) {
        name = literal("Sphinx")
        description = literal("Sends a text on Sphinx spawn.")
    }

    init {
        button {
            title = "Send All Test Messages"
            text = "Send Test"
            description = "Sends all test messages for the Rare Mob spawn message."
            // The messages are sent in the order Inquisitor, Sphinx, Manticore, King, which
            // differs from the order the settings are declared in.
            onClick {
                // Only the first array entry is used. It is passed to getSpawnMessage with a short
                // mob key, and the result is prefixed with a label before Chat.chat sends it.
                Chat.chat("Inq Message: " + DropMessages.getSpawnMessage(announceInqText[0], "inq"))
                Chat.chat("Sphinx Message: " + DropMessages.getSpawnMessage(announceSphinxText[0], "sphinx"))
                Chat.chat("Manti Message: " + DropMessages.getSpawnMessage(announceMantiText[0], "manti"))
                Chat.chat("King Message: " + DropMessages.getSpawnMessage(announceKingText[0], "king"))
            }
        }
    }

    var sendKillTimeMessage by boolean(true) {
        name = literal("Mob Kill Time Message")
        description = literal("Sends a chat message with how long it took to kill a rare Diana mob you spawned.")
    }

    /* Cocoon */
    var announceCocoon by boolean(true) {
        name = literal("Send Message On Cocoon")
        description = literal("Sends a message to party chat on cocoon.")
    }
    /**
     * Unlike most dependent settings here, neither cocoon toggle calls depends, so each can be
     * switched on or off independently.
     */
    var cocoonTitle by boolean(true) {
        name = literal("Show Title On Cocoon")
        description = literal("Shows a title on cocoon.")
    }

    init {
        sub {
            title = "Sphinx"
        }
    }

    var sphinxSolver by boolean(true) {
        name = literal("Sphinx Solver")
        // trimIndent strips the shared leading indentation of the raw string so the text starts at
        // column zero. The § sequence is left inside the string as is.
        description = literal("""
            Helps you solve the sphinx riddle by showing you the answer choices in chat and it automatically clicks the correct one for you when you click anywhere while the chat is open.
            Theres also the option to use a key in the Keybinds category but §c⚠ USE AT YOUR OWN RISK ⚠
        """.trimIndent())
    }
}
