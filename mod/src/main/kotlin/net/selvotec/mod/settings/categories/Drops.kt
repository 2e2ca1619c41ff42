/*
 * Declares the Drops settings category: toggles for chat, screen and party drop announcements,
 * editable custom drop-message strings, a button that previews those messages, and Medal clip
 * settings. Kotlin runs the init blocks and the delegated property initializers in source order,
 * so each sub header is registered just before the options written beneath it. Moving a property
 * across an init block therefore moves it under a different header. The preview button reads the
 * custom message fields and hands drop keys to DropMessages.checkCustomDropMessage, whose returned
 * pair supplies both a gate and the text sent to chat.
 */
package net.selvotec.mod.settings.categories

import net.selvotec.mod.config.Category
import net.selvotec.mod.config.Option
import net.selvotec.mod.diana.DropMessages
import net.selvotec.mod.utils.chat.Chat

object Drops : Category("Drops") {
    override val description: String =
        "What happens when you drop something: chat and screen announcements, the drop messages and Medal clips."

    init {
        sub {
            title = "Announcer"
        }
    }

    var lootAnnouncerChat by boolean(true) {
        name = literal("Rare Drop Announcer")
        description = literal("Announces relic/shelmet/plushie/remedies in chat.")
    }

    var hiltDropMessage by boolean(true) {
        name = literal("Hilt of Revelations Drop Message")
        description = literal("Sends rare drop message for Hilt of Revelations, since Hypixel does not send one.")
    }

    var lootAnnouncerScreen by boolean(true) {
        name = literal("Loot Screen Announcer")
        description = literal("Announces chimera/stick/relic on screen.")
    }

    var announceCrownOfGreed by boolean(true) {
        name = literal("Crown Of Greed Title")
        description = literal("Whether you want \"§6Crown Of Greed§r\" to appear on your screen when dropping one")
    }

    var lootAnnouncerParty by boolean(true) {
        name = literal("Loot Party Announcer")
        description = literal("Announces chimera/wool/stinger/food in party chat.")
    }

    var sendSinceMessage by boolean(true) {
        name = literal("Stats Message")
        description = literal("Sends the chat Message with stat: [SBO] Took 120 Mobs to get a Minos Inquisitor!")
    }

    init {
        sub {
            title = "Custom Drop Messages"
            description = "Leave empty to use the default, the template icon inserts a template to start from and the reset icon clears the field. Use {mf} for Magic Find, {amount} for the drop amount this event, {since} for the mobs it took, {price} for the price, {percentage} for the drop/mob ratio and {lstext} for (LS) on lootshare drops. Colors can be used with & and a color code (stripped when announcing to party)."
        }
    }

    /**
     * Each custom message starts as a one-element array holding an empty string, while the
     * template is a separate starter value that is not stored by default. Placeholders such as
     * {mf} and {amount} stay literal here and are filled in elsewhere.
     */
    var customChimeraMessage by strings(arrayOf("")) {
        template = "&6[SBO] &6&lRARE DROP! &dChimera! &b+{mf} ✯ Magic Find &b#{amount}"
        name = literal("Chimera")
        description = literal("{since}: inquisitor it took to drop the chim.")
    }

    var customManticoreMessage by strings(arrayOf("")) {
        template = "&6[SBO] &6&lRARE DROP! &6Manti-Core! &b+{mf} ✯ Magic Find &b#{amount}"
        name = literal("Manti-core")
        description = literal("{since}: manti it took to drop the core.")
    }

    var customFatefulStingerMessage by strings(arrayOf("")) {
        template = "&6[SBO] &6&lRARE DROP! &dFateful Stinger! &b+{mf} ✯ Magic Find &b#{amount}"
        name = literal("Fateful Stinger")
        description = literal("{since}: manti it took to drop the stinger.")
    }

    var customBrainFoodMessage by strings(arrayOf("")) {
        template = "&6[SBO] &6&lRARE DROP! &5Brain Food! &b+{mf} ✯ Magic Find &b#{amount}"
        name = literal("Brain Food")
        description = literal("{since}: sphinx it took to drop the food.")
    }

    var customLootingMessage by strings(arrayOf("")) {
        template = "&6[SBO] &6&lRARE DROP! &dLooting 7! &b+{mf} ✯ Magic Find &b#{amount}"
        name = literal("Looting 7")
        // The since value is set on this message alone among the custom messages.
        since = "0.8.0"
        description = literal("{since}: sphinx it took to drop the Looting 7 book.")
    }

    var customShimmeringWoolMessage by strings(arrayOf("")) {
        template = "&6[SBO] &6&lRARE DROP! &6Shimmering Wool! &b+{mf} ✯ Magic Find &b#{amount}"
        name = literal("Shimmering Wool")
        description = literal("{since}: kings it took to drop the wool.")
    }

    init {
        button {
            title = "Send All Test Messages"
            text = "Send Test"
            description = "Sends a test message for all rare drop messages."
            onClick {
                // The first element of the returned pair gates the whole preview, and the check
                // always uses the Chimera key. When that flag is false, nothing is sent for any
                // drop, including drops whose own fields are filled in.
                if (DropMessages.checkCustomDropMessage("Chimera", 400, false).first) {
                    val drops = arrayListOf<String>()
                    // The keys collected here are short forms ("Looting", "Wool", "Core",
                    // "Stinger"), not the option names. checkCustomDropMessage must recognise
                    // exactly these strings, so renaming one here breaks its preview.
                    if (customChimeraMessage.isNotEmpty()) drops.add("Chimera")
                    if (customBrainFoodMessage.isNotEmpty()) drops.add("Brain Food")
                    if (customLootingMessage.isNotEmpty()) drops.add("Looting")
                    if (customShimmeringWoolMessage.isNotEmpty()) drops.add("Wool")
                    if (customManticoreMessage.isNotEmpty()) drops.add("Core")
                    if (customFatefulStingerMessage.isNotEmpty()) drops.add("Stinger")
                    for (drop in drops) {
                        // Every preview passes the same count and flag that the gate check used.
                        // Only the second element, the message text, is sent to chat.
                        Chat.chat(DropMessages.checkCustomDropMessage(drop, 400, false).second)
                    }
                }
            }
        }

        sub {
            title = "Medal Clips"
            description = "Saves Medal clips on Diana drops. Requires Medal to be running locally."
        }
    }

    var medalEnabled by boolean(false) {
        name = literal("Enable Medal Clips")
        description = literal("Saves Medal clips on selected Diana drops")
    }

    /**
     * The default holds every MedalDrop entry, so all drops start selected and any new enum entry
     * is selected too. This option, like the two below, depends on medalEnabled.
     */
    var medalClips: Set<MedalDrop> by options(MedalDrop.entries) {
        name = literal("Clip Drops")
        since = "0.7.2-beta.2"
        depends(::medalEnabled)
        description = literal("The drops that save a Medal clip.")
    }

    /**
     * The slider is limited to 1 to 120 seconds. The default of 30 gives half-minute clips.
     */
    var medalClipDurationSeconds by int(30) {
        range = 1..120
        slider = true
        name = literal("Clip Duration (seconds)")
        depends(::medalEnabled)
        description = literal("How long Medal clips should be")
    }

    /**
     * This value is in milliseconds with a range of 0 to 60,000. The default of 10000 means a
     * 10-second delay, and the maximum means one minute.
     */
    var medalCaptureDelayMs by int(10000) {
        range = 0..60_000
        slider = true
        name = literal("Capture Delay (ms)")
        depends(::medalEnabled)
        description = literal("Delay before Medal captures clips")
    }

    /**
     * Lists the 18 drops that can trigger a Medal clip. Each label satisfies Option and is the
     * text shown for that entry. Entry order is the order of MedalDrop.entries, which feeds the
     * default set above.
     */
    enum class MedalDrop(
        override val label: String,
    ) : Option {
        CHIMERA("Chimera"),
        SHIMMERING_WOOL("Shimmering Wool"),
        BRAIN_FOOD("Brain Food"),
        LOOTING_7("Looting 7"),
        MINOS_RELIC("Minos Relic"),
        MANTI_CORE("Manti-core"),
        FATEFUL_STINGER("Fateful Stinger"),
        DAEDALUS_STICK("Daedalus Stick"),
        BRAIDED_GRIFFIN_FEATHER("Braided Griffin Feather"),
        MYTHOLOGICAL_DYE("Mythological Dye"),
        MYTH_THE_FISH("Myth the Fish"),
        CROWN_OF_GREED("Crown of Greed"),
        HILT_OF_REVELATIONS("Hilt of Revelations"),
        WASHED_UP_SOUVENIR("Washed-up Souvenir"),
        DWARF_TURTLE_SHELMET("Dwarf Turtle Shelmet"),
        CROCHET_TIGER_PLUSHIE("Crochet Tiger Plushie"),
        ANTIQUE_REMEDIES("Antique Remedies"),
        CRETAN_URN("Cretan Urn"),
    }
}
