/*
 * Defines one settings category for finding burrows, built entirely while the object is
 * constructed. Kotlin runs property initializers and init blocks in source order, so each titled
 * sub call is made between the boolean, int and color delegates declared around it. Each delegate
 * gets a default value and a builder block that sets its name, text and since marker. The depends,
 * dependsOff and dependsAny calls tie entries to other switches by property reference. Moving a
 * declaration across an init block changes where its call falls relative to that sub.
 */
package net.selvotec.mod.settings.categories

import java.awt.Color

import net.selvotec.mod.config.Category
import net.selvotec.mod.config.EntriesBuilder.Companion.literal

/**
 * As a Kotlin object, the category is created once, on first access, and every setting delegate
 * below is made at that moment.
 */
object Burrows : Category("Burrows") {
    override val description: String = "Finding burrows: the guesses, burrow detection and chains."

    /**
     * Runs before spadeGuess is created, so this titled sub call is the first call the category
     * makes.
     */
    init {
        sub {
            title = "Burrow Detection"
            description = "You should keep all of these On for the optimal experience. Without the Arrow Guess, your rates will be much worse, and without the Close Burrow Detection your burrows will not turn into Mob/Treasure/Start burrows when getting close and holding a spade, and it will also make your experience and rates worse."
        }
    }

    /**
     * The property is a var backed by the delegate from boolean(true), so both reads and
     * assignments go through that delegate rather than a plain field.
     */
    var spadeGuess by boolean(true) {
        name = literal("Spade Guess")
        description = literal("Guess the burrow location when using spade ability. Needs Dripping Lava Particles and set /particlequality to Extreme for more accuracy.")
    }

    var curveSpadeGuess by boolean(true) {
        name = literal("Curve Spade Guess (WIP)")
        since = "0.7.2-beta.2"
        description = literal("Guesses the exact block from the spade trail's curve, from the second particle on. Turn off to use the old spade guess if it acts up.")

        // Passes a reference to spadeGuess, not its current value, tying this switch to the one
        // declared just above.
        depends(::spadeGuess)
    }

    var arrowGuess by boolean(true) {
        name = literal("Arrow Guess")
        description = literal("Guesses the burrow location from the arrow direction after digging a burrow. \n§cHave Dust and Smoke Particles enabled and /particlequality extreme!\n§aDo every burrow you see and Use Spade when the mod tells you to for doing Diana the fastest way!")
    }

    var closeBurrowDetection by boolean(true) {
        name = literal("Close Burrow Detection")
        description = literal("Detects burrow locations when being close to them from the particles when holding shovel to register/update it as a Treasure, Mob or Start burrow. Needs Critical Hit and Enchant particles, and set /particlequality extreme. To reset waypoints type /sboclearburrows.")
    }

    /**
     * Only the delegates declared between this block and the next init block fall after this sub
     * call and before the next one.
     */
    init {
        sub {
            title = "Guesses"
        }
    }

    var showArrowSubGuesses by boolean(false) {
        name = literal("Show Arrow Sub Guesses")
        description = literal("Displays the other possible arrow guess locations as gray (configurable) waypoints until the active guess advances. This is not recommended for inexperienced users to reduce confusion and is so defaults to being disabled.")
    }

    var showTextOnSubGuess by boolean(false) {
        name = literal("Show Text On Sub Guess")

        depends(::showArrowSubGuesses)
        description = literal("Shows \"Possible\" text on sub guesses in addition to the block highlight. Might increase visual clutter in exchange of making sub guesses more visible.")
    }

    var showTitleWhenChainEnds by boolean(true) {
        name = literal("Show Title When Chain Ends")
        description =
            literal("Shows a title to use spade when the burrow chain is complete and there's no guess or burrow within Chain End Title Distance, which will usually point to a new Start burrow to hold up your concurrent chains. Recommended to keep it enabled.")
    }

    /**
     * The default of 90 lies inside the range set below, and Kotlin's 0..150 is inclusive at both
     * ends, so 151 whole values fit.
     */
    var chainEndTitleDistance by int(90) {
        range = 0..150
        slider = true
        name = literal("Chain End Title Distance")
        since = "0.8.0"

        depends(::showTitleWhenChainEnds)
        // spadeGuessOptimizer is declared further down, but a property reference does not read the
        // value, so naming it here is valid. Together with depends, this entry is tied both to the
        // title switch and, through dependsOff, to the optimizer switch.
        dependsOff(::spadeGuessOptimizer)
        description = literal("The Use Spade title only shows if no guess or burrow is within this many blocks of you when a chain ends. Lower shows it more often, 0 always shows it.")
    }

    var showTitleWhenFailure by boolean(false) {
        name = literal("Show Title When Failure")
        description =
            literal("Shows a title to use spade when the arrow guess fails to solve the next burrow's block from the arrow particles. This might sometimes show wrongfully even if a later attempt of the solver succeeded and added a waypoint. Recommended to keep it disabled, as the title is useless most of the time, since arrow guess automatically runs again next tick when particles are handled again.")
    }

    init {
        sub {
            title = "Chains"
        }
    }

    var highlightChainEnds by boolean(true) {
        name = literal("Highlight Chain Ends")
        since = "0.7.2-beta.2"
        description =
            literal("Gives the last burrow of a chain its own color, also while it is still a spade or arrow guess. Known once you dig the burrow before it.")
    }

    /**
     * Color(1.0f, 0.84f, 0.0f) scales each float by 255 and rounds, giving 255, 214, 0. Its rgb
     * packs these with full alpha as 0xFFFFD600, a negative Int, and that Int is the default
     * handed to color.
     */
    var ChainEndColor by color(Color(1.0f, 0.84f, 0.0f).rgb) {
        name = literal("Chain End Color")
        since = "0.7.2-beta.2"

        depends(::highlightChainEnds)
        description = literal("Color of the last burrow of a chain, also while it is a guess.")
        allowAlpha = false
    }

    var showChainStep by boolean(false) {
        name = literal("Show Chain Step")
        since = "0.7.2-beta.2"
        description =
            literal("Shows which burrow of the chain a spade or arrow guess is, like 3/10. Known once you dig the burrow before it.")
    }

    var ongoingChainsDisplay by boolean(false) {
        name = literal("Ongoing Chains Display")
        description = literal("Shows a display on screen with active chains amount. You can get up to 7 chains running at the same time.")
    }

    /**
     * Defaults to true, while the ongoingChainsDisplay switch it depends on defaults to false.
     */
    var simpleChainsOverlayMode by boolean(true) {
        name = literal("Simple Chains Overlay Mode")

        depends(::ongoingChainsDisplay)
        description = literal("Only shows Pending Start and Active waypoint amount, never showing internal state mismatch issues aimed at users that want to troubleshoot/debug mod issues.")
    }

    init {
        sub {
            title = "Spade Guess Optimizer"
        }
    }

    /**
     * The optimizer's own settings follow this switch, and chainEndTitleDistance above already
     * refers to it through dependsOff.
     */
    var spadeGuessOptimizer by boolean(false) {
        name = literal("Spade Guess Optimizer (WIP)")
        since = "0.8.0"
        description =
            literal("When you finish a chain and using your spade there finds no new chain, shows the best place within Optimizer Detour of your last burrow to use it again. Works with any number of chains. The guess line goes to this place before any burrow. It can be up to 5 blocks farther for every chain you have under 7.")
        caution = "Work in progress: it can currently hurt your rates. Only use it if you want to test it and give feedback."
    }

    /**
     * The inclusive range is 10..150 with a default of 35, so unlike chainEndTitleDistance, zero
     * is not inside this range.
     */
    var optimizerDetour by int(35) {
        range = 10..150
        slider = true
        name = literal("Optimizer Detour")
        since = "0.8.0"

        depends(::spadeGuessOptimizer)
        description = literal("How many blocks away from the chain's last burrow you're willing to go for a place to use your spade.")
    }

    /**
     * This entry has no depends call, so it is not tied to spadeGuessOptimizer. The color below
     * names both switches.
     */
    var lookForMaxChains by boolean(false) {
        name = literal("Look For Max Chains")
        since = "0.8.0"
        description =
            literal("After starting your game or /sboclearburrows, shows places across the hub to use your spade until you discover 7 chains. The guess line and warp key go to them during the process until 3 spade guesses in a row fail to discover a new chain, which then the feature stops and redirects you to your guess burrows.")
    }

    /**
     * Color(1.0f, 0.65f, 0.0f) rounds to 255, 166, 0, which is packed with full alpha as
     * 0xFFFFA600.
     */
    var SpadeGuessOptimizerColor by color(Color(1.0f, 0.65f, 0.0f).rgb) {
        name = literal("Spade Guess Optimizer Color")
        since = "0.8.0"

        // This is the only entry that passes two references in one call. The other entries name a
        // single switch.
        dependsAny(::spadeGuessOptimizer, ::lookForMaxChains)
        description = literal("Color of the place to stand and use your spade to find a new chain.")
        allowAlpha = false
    }

    init {
        sub {
            title = "Spade"
        }
    }

    /**
     * Last delegate of the category. It comes after the Spade sub call and defaults to true.
     */
    var muteBuggedSpadeSounds by boolean(true) {
        name = literal("Mute Bugged Spade Sounds")
        description =
            literal("Fixes an Hypixel issue where using the Ancestral, Archaic or the Deific spade sometimes would play a bugged Minecraft music that does not end and could be scary for people. This does the exact same thing SkyHanni option under the same name does, which is to cancel the bugged music from playing, until Hypixel fixes the issue server-side.")
    }
}
