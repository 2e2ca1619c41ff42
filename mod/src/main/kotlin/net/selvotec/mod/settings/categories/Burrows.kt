/*
 * Declares the Burrows settings category as a single object whose entries are Kotlin delegated
 * properties. Each entry is made by the boolean, int or color helper, which takes a default value
 * and a builder lambda that sets its name, description and optional range, slider, since, caution
 * or dependency links. The four init blocks call sub with a group title. Kotlin runs property
 * initializers and init blocks in the order they appear, so each sub call comes after the entries
 * above it are created and before the ones below it. Moving a property across an init block
 * therefore changes which sub call it follows.
 */
package net.selvotec.mod.settings.categories

import java.awt.Color

import net.selvotec.mod.config.Category
import net.selvotec.mod.config.EntriesBuilder

/**
 * Passes "Burrows" to the Category constructor. Because this is an object, it is created once, on
 * first access, and that runs every initializer and init block below from top to bottom.
 */
object Burrows : Category("Burrows") {
    override val description: String = "Finding burrows: the guesses, burrow detection and chains."

    /**
     * Unlike the entries, the group title and description here are plain Strings rather than
     * EntriesBuilder.literal values; the three literals are joined with +, so spacing comes only
     * from the text inside them.
     */
    init {
        sub {
            title = "Burrow Detection"
            description = "You should keep all of these On for the optimal experience. Without the Arrow Guess, your rates will be much worse, " +
                "and without the Close Burrow Detection your burrows will not turn into Mob/Treasure/Start burrows when getting close and holding a spade, " +
                "and it will also make your experience and rates worse."
        }
    }

    /**
     * The default is passed to boolean first, and the lambda then fills in the entry's metadata.
     * Reads and writes of spadeGuess go through the delegate that boolean returns.
     */
    var spadeGuess: Boolean by boolean(true) {
        name = EntriesBuilder.literal("Spade Guess")
        description = EntriesBuilder.literal("Guess the burrow location when using spade ability. Needs Dripping Lava Particles and set /particlequality to Extreme for more accuracy.")
    }

    var curveSpadeGuess: Boolean by boolean(true) {
        name = EntriesBuilder.literal("Curve Spade Guess (WIP)")
        since = "0.7.2-beta.2"
        description = EntriesBuilder.literal("Guesses the exact block from the spade trail's curve, from the second particle on. Turn off to use the old spade guess if it acts up.")
        // depends receives a property reference, not the current value, so spadeGuess is not read
        // while this entry is built.
        depends(::spadeGuess)
    }

    var arrowGuess: Boolean by boolean(true) {
        name = EntriesBuilder.literal("Arrow Guess")
        description = EntriesBuilder.literal(
            "Guesses the burrow location from the arrow direction after digging a burrow. \n" +
            "\u00a7cHave Dust and Smoke Particles enabled and /particlequality extreme!\n" +
            "\u00a7aDo every burrow you see and Use Spade when the mod tells you to for doing Diana the fastest way!"
        )
    }

    var closeBurrowDetection: Boolean by boolean(true) {
        name = EntriesBuilder.literal("Close Burrow Detection")
        description = EntriesBuilder.literal(
            "Detects burrow locations when being close to them from the particles when holding shovel to register/update it as a Treasure, Mob or Start burrow. " +
            "Needs Critical Hit and Enchant particles, and set /particlequality extreme. To reset waypoints type /sboclearburrows."
        )
    }

    var avoidDeadMobHitbox: Boolean by boolean(false) {
        name = EntriesBuilder.literal("Avoid Dead Mob Hitbox")
        since = "0.8.1-beta.2"
        description = EntriesBuilder.literal("While a mob that just died still takes your clicks, only the parts of the burrow you can hit past it are highlighted. This includes sides in the ground, as hits go through dirt and other blocks your spade breaks instantly.")
    }

    init {
        sub {
            title = "Guesses"
        }
    }

    var showArrowSubGuesses: Boolean by boolean(false) {
        name = EntriesBuilder.literal("Show Arrow Sub Guesses")
        description = EntriesBuilder.literal(
            "Displays the other possible arrow guess locations as gray (configurable) waypoints " +
            "until the active guess advances. This is not recommended for inexperienced users to reduce confusion and is so defaults to being disabled."
        )
    }

    var showTextOnSubGuess: Boolean by boolean(false) {
        name = EntriesBuilder.literal("Show Text On Sub Guess")
        // Links to showArrowSubGuesses, which is declared just above and so already has its
        // delegate when this reference is taken.
        depends(::showArrowSubGuesses)
        description = EntriesBuilder.literal("Shows \"Possible\" text on sub guesses in addition to the block highlight. Might increase visual clutter in exchange of making sub guesses more visible.")
    }

    var showTitleWhenChainEnds: Boolean by boolean(true) {
        name = EntriesBuilder.literal("Show Title When Chain Ends")
        description = EntriesBuilder.literal(
            "Shows a title to use spade when the burrow chain is complete and there's no guess or burrow within Chain End Title Distance, " +
            "which will usually point to a new Start burrow to hold up your concurrent chains. " +
            "Recommended to keep it enabled."
        )
    }

    /**
     * The default of 90 lies inside 0..150. Going by the description, at 90 a guess 100 blocks
     * away still lets the title show, while one 60 blocks away keeps it hidden; 0 never keeps it
     * hidden.
     */
    var chainEndTitleDistance: Int by int(90) {
        range = 0..150
        slider = true
        name = EntriesBuilder.literal("Chain End Title Distance")
        since = "0.8.0"
        depends(::showTitleWhenChainEnds)
        // spadeGuessOptimizer is declared further down. Taking ::spadeGuessOptimizer here is
        // allowed because it does not read the property. Reading its value during this initializer
        // would find its delegate not yet set.
        dependsOff(::spadeGuessOptimizer)
        description = EntriesBuilder.literal("The Use Spade title only shows if no guess or burrow is within this many blocks of you when a chain ends. Lower shows it more often, 0 always shows it.")
    }

    var showTitleWhenFailure: Boolean by boolean(false) {
        name = EntriesBuilder.literal("Show Title When Failure")
        description = EntriesBuilder.literal(
            "Shows a title to use spade when the arrow guess fails to solve the next burrow's block from the arrow particles, " +
            "or when the blocks it can be on are too far apart to find it by its particles (the spade guess then picks the right one). " +
            "A failure might sometimes show wrongfully even if a later attempt of the solver succeeded and added a waypoint. " +
            "Recommended to keep it disabled, as the title is useless most of the time, since arrow guess automatically runs again next tick when particles are handled again."
        )
    }

    init {
        sub {
            title = "Chains"
        }
    }

    var highlightChainEnds: Boolean by boolean(true) {
        name = EntriesBuilder.literal("Highlight Chain Ends")
        since = "0.7.2-beta.2"
        description = EntriesBuilder.literal(
            "Gives the last burrow of a chain its own color, also while it is still a spade or arrow guess. " +
            "Known once you dig the burrow before it."
        )
    }

    /**
     * The float Color constructor scales each channel to 0..255 with rounding: 1f gives 255, 0.84f
     * gives 214 (0xD6) and 0f gives 0. The packed rgb int is therefore 0xFFFFD600, with 255 in the
     * alpha byte, and it is negative as a signed Int.
     */
    var ChainEndColor: Int by color(Color(1f, 0.84f, 0f).rgb) {
        name = EntriesBuilder.literal("Chain End Color")
        since = "0.7.2-beta.2"
        depends(::highlightChainEnds)
        description = EntriesBuilder.literal("Color of the last burrow of a chain, also while it is a guess.")
        // Alpha editing is turned off, and the default already carries full alpha from Color.rgb.
        allowAlpha = false
    }

    var showChainStep: Boolean by boolean(false) {
        name = EntriesBuilder.literal("Show Chain Step")
        since = "0.7.2-beta.2"
        description = EntriesBuilder.literal("Shows which burrow of the chain a spade or arrow guess is, like 3/10. Known once you dig the burrow before it.")
    }

    var ongoingChainsDisplay: Boolean by boolean(false) {
        name = EntriesBuilder.literal("Ongoing Chains Display")
        description = EntriesBuilder.literal("Shows a display on screen with active chains amount. You can get up to 7 chains running at the same time.")
    }

    /**
     * Defaults to true but is linked to ongoingChainsDisplay, which defaults to false.
     */
    var simpleChainsOverlayMode: Boolean by boolean(true) {
        name = EntriesBuilder.literal("Simple Chains Overlay Mode")
        depends(::ongoingChainsDisplay)
        description = EntriesBuilder.literal("Only shows Pending Start and Active waypoint amount, never showing internal state mismatch issues aimed at users that want to troubleshoot/debug mod issues.")
    }

    init {
        sub {
            title = "Spade Guess Optimizer"
        }
    }

    /**
     * Defaults to false and depends on spadeGuess. chainEndTitleDistance and optimizerDetour both
     * refer to it, one through dependsOff and one through depends.
     */
    var spadeGuessOptimizer: Boolean by boolean(false) {
        name = EntriesBuilder.literal("Spade Guess Optimizer (WIP)")
        depends(::spadeGuess)
        since = "0.8.0"
        description = EntriesBuilder.literal(
            "When you finish a chain and using your spade there finds no new chain, " +
            "shows the best place within Optimizer Detour of your last burrow to use it again. " +
            "Works with any number of chains. " +
            "The guess line goes to this place before any burrow. " +
            "It can be up to 5 blocks farther for every chain you have under 7."
        )
        // This is the only entry in the category that sets a caution text besides its description.
        caution = "Work in progress: it can currently hurt your rates. Only use it if you want to test it and give feedback."
    }

    /**
     * The default of 35 lies inside 10..150. Unlike chainEndTitleDistance, the lower bound is 10,
     * so the range does not offer 0.
     */
    var optimizerDetour: Int by int(35) {
        range = 10..150
        slider = true
        name = EntriesBuilder.literal("Optimizer Detour")
        since = "0.8.0"
        depends(::spadeGuessOptimizer)
        description = EntriesBuilder.literal("How many blocks away from the chain's last burrow you're willing to go for a place to use your spade.")
    }

    var lookForMaxChains: Boolean by boolean(false) {
        name = EntriesBuilder.literal("Look For Max Chains")
        depends(::spadeGuess)
        since = "0.8.0"
        description = EntriesBuilder.literal(
            "After starting your game or /sboclearburrows, shows places across the hub to use your spade until you discover 7 chains. " +
            "The guess line and warp key go to them during the process until 4 spade guesses in a row fail to discover a new chain, " +
            "which then the feature stops and redirects you to your guess burrows."
        )
    }

    /**
     * A green of 0.65f rounds to 166 (0xA6), so the default packs to 0xFFFFA600. dependsAny
     * receives two references, spadeGuessOptimizer and lookForMaxChains, and both are declared
     * above.
     */
    var SpadeGuessOptimizerColor: Int by color(Color(1f, 0.65f, 0f).rgb) {
        name = EntriesBuilder.literal("Spade Guess Optimizer Color")
        since = "0.8.0"
        dependsAny(::spadeGuessOptimizer, ::lookForMaxChains)
        description = EntriesBuilder.literal("Color of the place to stand and use your spade to find a new chain.")
        allowAlpha = false
    }

    init {
        sub {
            title = "Spade"
        }
    }

    /**
     * Defaults to true. As the last entry, it follows the final sub call, whose title is Spade.
     */
    var muteBuggedSpadeSounds: Boolean by boolean(true) {
        name = EntriesBuilder.literal("Mute Bugged Spade Sounds")
        description = EntriesBuilder.literal(
            "Fixes an Hypixel issue where using the Ancestral, Archaic or the Deific spade sometimes would play a bugged Minecraft music that does not end and could be scary for people. " +
            "This does the exact same thing SkyHanni option under the same name does, which is to cancel the bugged music from playing, until Hypixel fixes the issue server-side."
        )
    }
}
