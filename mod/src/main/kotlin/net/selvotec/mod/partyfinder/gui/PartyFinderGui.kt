/*
 * Builds the party finder screen from components of a GUI DSL with state hooks. open stores the
 * page and category key that the App component starts from. After that, App keeps its own state:
 * the page shown, the selected target ("cat" or "cat/sub"), an inspected player and a reload
 * counter that the Parties list watches. Parties fetches the listings and the player's own stats,
 * and each card checks the party's requirements against those stats. Create edits a deep copy of
 * the saved draft and writes it back before queueing. Settings flips boolean config properties,
 * and Onboarding steps through STEPS.
 */
package net.selvotec.mod.partyfinder.gui

import net.selvotec.guilib.core.dom.component
import net.selvotec.guilib.core.dsl.ComponentScope
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.aside
import net.selvotec.guilib.core.dsl.button
import net.selvotec.guilib.core.dsl.checkbox
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.h2
import net.selvotec.guilib.core.dsl.img
import net.selvotec.guilib.core.dsl.input
import net.selvotec.guilib.core.dsl.main
import net.selvotec.guilib.core.dsl.p
import net.selvotec.guilib.core.dsl.select
import net.selvotec.guilib.core.dsl.span
import net.selvotec.guilib.core.dsl.switch
import net.selvotec.guilib.core.dsl.useEscapeBack
import net.selvotec.guilib.fabric.GuiLib
import net.selvotec.mod.guis.look.UiScale
import net.selvotec.mod.guis.look.useSboScale
import net.selvotec.mod.guis.look.useSboTheme
import net.selvotec.mod.partyfinder.OwnStats
import net.selvotec.mod.partyfinder.PartyCategories
import net.selvotec.mod.partyfinder.PartyFinderManager
import net.selvotec.mod.partyfinder.PartyTarget
import net.selvotec.mod.partyfinder.ProblemText
import net.selvotec.mod.partyfinder.api.PartyFinderApi
import net.selvotec.mod.partyfinder.api.PartyView
import net.selvotec.mod.partyfinder.api.ReqDef
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.partyfinder.PartyDraft
import net.selvotec.mod.utils.data.configs.partyfinder.PartyFinderConfigState
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.time.TimeUtil
import kotlin.reflect.KMutableProperty1

/**
 * The SBO Party Finder screen: the categories on the side; the parties of one (join, inspect a
 * member), the create page (requirements, options, roles; drafts kept per category), the rules,
 * the settings and the tour.
 */
object PartyFinderGui {
    private val STYLES = listOf("sbo:ui/partyfinder/partyfinder.css", "sbo:ui/themes/themes.css")

    /** The page shown and the category key of the next opening. */
    private var page = "parties"
    /**
     * A category id such as "diana", or "cat/sub" for one subcategory; App splits it at the '/'.
     */
    private var key = "diana"
    /**
     * Read and cleared by the first Create render, so it applies to one create page only.
     */
    private var prefill: CreatePrefill? = null

    fun init() {
        // "/sbopf kuudra" opens that key; with no argument the key of the last opening is used,
        // not the category last clicked inside the screen.
        Register.command("sbopf") { args -> openParties(args.firstOrNull() ?: key) }
    }

    fun openParties(key: String) = open("parties", key)

    fun openCreate(key: String, prefill: CreatePrefill) {
        // Set before open, because Create applies it when it sets up its draft state.
        this.prefill = prefill
        open("create", key)
    }

    /**
     * page and key only seed the App state; navigation inside the screen does not write them back.
     */
    private fun open(page: String, key: String) {
        this.page = page
        this.key = key
        PartyFinderManager.followAccount()
        GuiLib.open(component("PartyFinder") { this(App, Unit) }, STYLES, "SBO Party Finder")
    }

    /** A star to mark a favourite: filled when [on]. */
    fun NodeBuilder.starIcon(on: Boolean, onClick: () -> Unit) {
        span(if (on) "pf-star on" else "pf-star", tooltip = if (on) "Remove from favourites" else "Add to favourites", onClick = { onClick() }) {
            img("sbo:ui/partyfinder/star-filled.svg", classes = "pf-icon")
        }
    }

    /**
     * Every page is drawn in main from the current page and the target; the sidebar resets the
     * page to "parties" on each category click.
     */
    private val App = component<Unit>("App") {
        val look = DataManager.partyFinderConfigState
        useSboScale(UiScale.own(look.uiScale))
        useSboTheme("partyfinder", look.theme, look.ownFont)
        var current by useState(page)
        var target by useState(key)
        // True right away if the categories were fetched earlier; otherwise main shows the loading
        // line until PartyCategories.get calls back.
        var loaded by useState(PartyCategories.data != null)
        var inspected by useState<InspectedPlayer?>(null)
        var reload by useState(0)
        useEffect { PartyCategories.get { loaded = true } }
        // Escape first closes an inspected player, then returns to the parties page; it is active
        // only when one of those applies.
        useEscapeBack(current != "parties" || inspected != null) { if (inspected != null) inspected = null else current = "parties" }

        div("pf-root") {
            aside("pf-sidebar") {
                PartyCategories.categories.forEach { cat ->
                    button("pf-cat", active = target.substringBefore('/') == cat.id, onClick = { target = cat.id; current = "parties" }) { +cat.label }
                    cat.subcategories.forEach { sub ->
                        button("pf-sub", active = target == "${cat.id}/${sub.id}", onClick = { target = "${cat.id}/${sub.id}"; current = "parties" }) { +sub.label }
                    }
                }
                button("pf-nav", onClick = { current = "rules" }) { +"Rules" }
                button("pf-nav", onClick = { current = "settings" }) { +"Settings" }
                button("pf-nav", onClick = { current = "tour" }) { +"Tour" }
            }
            main("pf-main") {
                // "diana" has no '/', so the sub type becomes "all"; "kuudra/t5" gives ("kuudra",
                // "t5"). t is null for an unknown category.
                val t = PartyCategories.target(target.substringBefore('/'), target.substringAfter('/', "all"))
                // Order matters: loading comes first, then the pages that need no target, and only
                // then the null check before create and parties.
                when {
                    !loaded -> p("pf-muted") { +"Loading the categories..." }
                    current == "rules" -> rules()
                    current == "settings" -> this(Settings, Unit)
                    // "Show me" of the Parties step opens them with a party to point at.
                    current == "tour" -> this(Onboarding, OnboardingProps({ page, _ -> current = if (page == "parties") "tour-parties" else page }, { current = "parties" }))
                    t == null -> p("pf-muted") { +(if (PartyCategories.data != null) "There is no category \"$target\"."
                        else "No parties of this kind: the categories could not be loaded.") }
                    // A party is listed in one subcategory: "all" of a category creates in its first.
                    current == "create" -> firstSub(t).let { c ->
                        this(Create, CreateProps(c, OwnStats.cached(c), PartyFinderManager.inQueue) { current = "rules" })
                    }
                    else -> this(Parties, PartiesProps(t, OwnStats.cached(t), { OwnStats.cached(it) }, null, reload,
                        PartyFinderManager.queuedParty, PartyFinderManager.inQueue, { current = "create" }, inspected?.member?.name,
                        { inspected = it }, 0, { current = "rules" }, current == "tour-parties", onLoad = { reload++ }))
                }
                // Drawn below whatever page is shown; blocking a player bumps reload, so Parties
                // fetches again and drops parties that now have a blocked member.
                inspected?.let { inspect(it) { reload++ } }
            }
        }
    }

    private val Parties = component<PartiesProps>("Parties") { props ->
        val t = props.target
        var parties by useState<List<PartyView>?>(null)
        var error by useState<String?>(null)
        // Local copies of the own stats, seeded from props and reset whenever the effect runs, so
        // a stats load started here can fill them in.
        var own by useState(props.own)
        var ownError by useState(props.ownError)
        // Runs again when the target changes or reload is bumped by Refresh, a join or a block.
        useEffect(t.key, props.reload) {
            error = null
            own = props.own
            ownError = props.ownError
            // "all" (unknown) or an empty sub type keeps every party of the type; a target with
            // sub type "t5" keeps only parties whose subType is "t5".
            PartyFinderApi.parties(t.partyType, { error = ProblemText.error(it) }) { list ->
                parties = list.filter { t.unknown || t.subType.isEmpty() || it.subType == t.subType }
            }
            // "all" of a category has no stats of its own: they load for its first subcategory.
            if (props.own == null) OwnStats.get(firstSub(t),
                onError = { ownError = ProblemText.error(it) }) { own = it; ownError = null }
        }
        h2("pf-title") { +t.label }
        div("pf-actions") {
            if (props.inQueue) {
                button("pf-button", onClick = { props.onEdit() }) { +"Edit party" }
                button("pf-button danger", onClick = { PartyFinderManager.removePartyFromQueue() }) { +"Remove party" }
            } else {
                button("pf-button primary", onClick = { props.onEdit() }) { +"Create party" }
            }
            button("pf-button", onClick = { props.onLoad() }) { +"Refresh" }
        }
        error?.let { p("pf-error") { +it } }
        // Any party with a blocked member is hidden, whether that member is the leader or not.
        val blocked = DataManager.partyFinderConfigState.blockedPlayers
        val shown = parties?.filter { party -> party.members.none { it.uuid in blocked } }
        when {
            shown == null -> p("pf-muted") { +"Loading parties..." }
            // With no parties during the tour, a sample card with the pf-party class stands in;
            // the Parties tour step names that class.
            shown.isEmpty() && props.tourParty -> div("pf-party") { p("pf-note") { +"A party shows its leader, requirements and whether you meet them." } }
            shown.isEmpty() -> p("pf-muted") { +"No parties are queued." }
        }
        // Each card gets the latest ownError, not the one first passed in.
        shown?.forEach { party -> partyCard(party, own, props.copy(ownError = ownError)) }
    }

    private fun NodeBuilder.partyCard(party: PartyView, own: net.selvotec.mod.partyfinder.api.MemberView?, props: PartiesProps) {
        // The player's own queued party gets the own style and no requirement check or Join
        // button.
        val mine = party.id == props.queued?.id
        div(if (mine) "pf-party own" else "pf-party", key = party.id) {
            div("pf-party-head") {
                // Inspects the first member, who is the leader.
                span("pf-leader", onClick = { party.members.firstOrNull()?.let { props.onInspect(InspectedPlayer(it, party)) } }) { +party.leader }
                // Current members over the wanted size, for example 2/5.
                span("pf-size") { +"${party.members.size}/${party.partySize}" }
                if (party.subType.isNotEmpty()) span("pf-tag") { +ProblemText.title(party.subType) }
            }
            if (party.note.isNotEmpty()) p("pf-note") { +party.note }
            party.reqs.forEach { (stat, need) -> div("pf-req") { +ProblemText.requirement(stat, need, props.target) } }
            div("pf-members") {
                party.members.forEach { m -> span("pf-member", onClick = { props.onInspect(InspectedPlayer(m, party)) }) { +m.name } }
            }
            if (mine) return@div
            // Under "all" of a category, each party is checked with the own stats of its subcategory.
            val ownHere = if (props.target.unknown) own?.let { props.ownFor(PartyCategories.target(party.partyType, party.subType) ?: props.target) } else own
            // null means the stats are unknown; an empty list means every requirement is met.
            val problems = ownHere?.let { PartyFinderManager.problems(party.reqs, it) }
            when {
                problems == null -> p("pf-muted") { +(props.ownError?.let { "Your stats are not loaded: $it" } ?: "Your stats are not loaded.") }
                problems.isEmpty() -> p("pf-ok") { +"You meet the requirements." }
                else -> problems.forEach { p("pf-error") { +"Missing: ${ProblemText.requirement(it.stat, it.need, props.target)}" } }
            }
            // Enabled only for a non-null empty list, so unknown stats also keep Join disabled. A
            // successful join refreshes the list, and a failure is reported in chat.
            button("pf-button primary", disabled = problems?.isEmpty() != true, onClick = {
                PartyFinderApi.joinParty(party.id, { Chat.chat("§6[SBO] §cCould not join: ${ProblemText.error(it)}") }) {
                    Chat.chat("§6[SBO] §aYou asked to join ${party.leader}'s party.")
                    props.onLoad()
                }
            }) { +"Join" }
        }
    }

    private val Create = component<CreateProps>("Create") { props ->
        val t = props.target
        val config = DataManager.partyFinderConfigState
        // Works on a deep copy, so edits do not touch the saved draft until the party is queued.
        // Without a saved draft it starts at the target's max size.
        var draft by useState((config.drafts[t.key]?.deepCopy() ?: PartyDraft(t.partyType, t.subType, partySize = t.maxSize))
            .also { d -> prefill?.applyTo(t, d); prefill = null })
        // Each edit copies the draft before changing it, so the state always receives a new
        // object.
        val change: ((PartyDraft) -> Unit) -> Unit = { edit -> draft = draft.deepCopy().also(edit) }
        // Stat ids mapped to the reason their input was refused; any entry disables the queue
        // button.
        var refused by useState(mapOf<String, String>())
        h2("pf-title") { +"${if (props.inQueue) "Edit" else "Create"} party: ${t.label}" }
        div("pf-field") {
            span("pf-label") { +"Note" }
            input("pf-input", placeholder = "A note for your party", value = draft.note, maxLength = PartyFinderManager.NOTE_MAX, onChange = { e -> change { it.note = e.value } })
        }
        div("pf-field") {
            span("pf-label") { +"Party size" }
            // Text that is not an integer is ignored, so the draft keeps its old size; a number is
            // clamped by the target, for example 9 on a max of 5.
            input("pf-input", placeholder = "Players", value = draft.partySize.toString(), onChange = { e ->
                e.value.trim().toIntOrNull()?.let { n -> change { it.partySize = t.clampSize(n) } }
            })
        }
        t.reqs.forEach { req ->
            div("pf-field") {
                statLabel(req.stat, tooltip = true)
                if (req.choices.isEmpty()) {
                    // A refused value, such as "abc", is shown as an error and not saved, so the
                    // draft keeps the last accepted value.
                    input("pf-input", placeholder = "Minimum ${ProblemText.statLabel(req.stat)}", value = draft.reqs[req.stat] ?: "",
                        onChange = { e ->
                            val problem = numberProblem(req, e.value)
                            refused = if (problem == null) refused - req.stat else refused + (req.stat to problem)
                            if (problem == null) ReqFieldSaver(change, req.stat)(e.value)
                        })
                    refused[req.stat]?.let { p("pf-error") { +it } }
                } else {
                    // The "Any" option is the empty id, which reqFieldSave removes from the draft.
                    select(draft.reqs[req.stat] ?: "", { e -> reqFieldSave(change, req.stat, e.value) }, "pf-select") {
                        option("", "Any")
                        req.choices.forEach { option(it.id, it.label) }
                    }
                }
            }
        }
        t.options.forEach { opt ->
            div("pf-field") {
                span("pf-label", tooltip = opt.info.ifEmpty { null }) { +opt.label }
                // Shows opt.default until the player picks a value; the draft only gets an entry
                // when the selection changes.
                select(draft.options[opt.id] ?: opt.default, { e -> change { it.options[opt.id] = e.value } }, "pf-select") {
                    opt.values.forEach { option(it.id, it.label) }
                }
            }
        }
        // Only categories that define roles show this field; each checkbox adds or removes its
        // role id.
        if (t.category.roles.isNotEmpty()) div("pf-field") {
            span("pf-label") { +"Wanted roles" }
            t.category.roles.forEach { role ->
                checkbox(role.id in draft.wantedRoles, { e -> change { if (e.checked) it.wantedRoles += role.id else it.wantedRoles -= role.id } }, role.label)
            }
        }
        p("pf-muted") { +"By queueing a party you agree to the rules." }
        div("pf-actions") {
            // Saves a copy of the draft under its own key before queueing. An update stays on this
            // page, while a successful create reopens the parties of the target.
            button("pf-button primary", disabled = refused.isNotEmpty(), onClick = {
                config.drafts[draft.key] = draft.deepCopy()
                config.save()
                if (props.inQueue) PartyFinderManager.updateParty(draft)
                else PartyFinderManager.createParty(draft) { openParties(t.key) }
            }) { +if (props.inQueue) "Update party" else "Queue party" }
            button("pf-button", onClick = { props.onRules() }) { +"Rules" }
        }
    }

    private fun NodeBuilder.rules() {
        h2("pf-title") { +"Rules" }
        listOf(
            "List only parties you really play with, and keep them up to date.",
            "Requirements must be met by everyone who joins; SBO checks them from Hypixel's data.",
            "No advertising, offensive notes or fake parties. Parties breaking the rules are removed.",
        ).forEach { p("pf-rule") { +it } }
    }

    /**
     * Each label is paired with a Boolean property of the config, read and written through
     * reflection by Settings.
     */
    private val SETTINGS: List<Pair<String, KMutableProperty1<PartyFinderConfigState, Boolean>>> = listOf(
        "Fishing event hints" to PartyFinderConfigState::eventHints,
        "Dragon hints" to PartyFinderConfigState::dragonHints,
        "Safari hints" to PartyFinderConfigState::safariHints,
        "Scatha hints" to PartyFinderConfigState::scathaHints,
        "Offer to queue Hypixel parties on SBO" to PartyFinderConfigState::hypixelOffer,
        "Remove the SBO party when Hypixel de-lists it" to PartyFinderConfigState::hypixelAutoDelist,
        "Ask when Hypixel de-lists the party" to PartyFinderConfigState::hypixelDelistQuestion,
        "SBO buttons in Hypixel menus" to PartyFinderConfigState::menuButtons,
    )

    private val Settings = component<Unit>("Settings") {
        // Bumped on each toggle and included in every row key, so all rows get new keys and are
        // rebuilt from the saved config.
        var version by useState(0)
        val config = DataManager.partyFinderConfigState
        h2("pf-title") { +"Settings" }
        SETTINGS.forEach { (label, setting) ->
            div("pf-setting", key = "$label$version") {
                span("pf-label") { +label }
                switch(setting.get(config)) { e ->
                    setting.set(config, e.checked)
                    config.save()
                    version++
                }
            }
        }
    }

    /**
     * A step either points at a CSS selector on the current page or names a page (and section) to
     * switch to.
     */
    private val STEPS = listOf(
        OnboardingStep("Categories", "Pick a category on the side to see its parties.", ".pf-sidebar"),
        OnboardingStep("Parties", "Each party shows its requirements and whether you meet them. Join one that fits.", ".pf-party"),
        OnboardingStep("Your party", "Create a party with your requirements; SBO keeps your draft for next time.", page = "create"),
        OnboardingStep("Settings", "Hints and Hypixel offers can be turned off here.", page = "settings", section = "hints"),
    )

    private val Onboarding = component<OnboardingProps>("Onboarding") { props ->
        var step by useState(0)
        // step only goes up to the last index, because Next is replaced by Done on the last step.
        val s = STEPS[step]
        div("pf-tour") {
            h2("pf-title") { +s.title }
            p("pf-tour-text") { +s.text }
            span("pf-muted") { +"${step + 1}/${STEPS.size}" }
            div("pf-actions") {
                if (step + 1 < STEPS.size) button("pf-button primary", onClick = { step++ }) { +"Next" }
                else button("pf-button primary", onClick = { props.onDone() }) { +"Done" }
                // App turns the "parties" page into "tour-parties", which shows the sample card
                // when no parties are listed.
                button("pf-button", onClick = { props.onShow(s.page, s.section) }) { +"Show me" }
            }
        }
    }

    private fun NodeBuilder.inspect(player: InspectedPlayer, onBlock: () -> Unit) {
        val m = player.member
        val blocked = DataManager.partyFinderConfigState.blockedPlayers
        div("pf-inspect") {
            h2("pf-title") { +m.name }
            m.stats.forEach { (stat, value) -> div("pf-stat") { statLabel(stat); span("pf-stat-value") { pieces(StatView.valuePieces(stat, value)) } } }
            // Checks the member's own stats against the requirements of the party they were
            // inspected from.
            PartyFinderManager.problems(player.party.reqs, m).forEach { p("pf-error") { +ProblemText.problem(it) } }
            p("pf-muted") { +"Party listed ${ago(player.party.createdAt, TimeUtil.currentTimeMillis())}" }
            button("pf-button danger", onClick = {
                if (!blocked.remove(m.uuid)) blocked += m.uuid
                DataManager.partyFinderConfigState.save()
                onBlock()
            }) { +if (m.uuid in blocked) "Unblock" else "Block" }
        }
    }
}

/** "all" of a category ([PartyTarget.unknown]) stands for its first subcategory; another target for itself. */
internal fun firstSub(t: PartyTarget): PartyTarget = if (t.unknown) PartyCategories.target(t.partyType) ?: t else t

/** Why a number requirement's [value] is refused: not a number, or past the stat's max; null when it is taken. */
internal fun numberProblem(req: ReqDef, value: String): String? {
    // Blank input, and any requirement that is not of type "number", is accepted.
    val v = value.trim()
    if (req.type != "number" || v.isEmpty()) return null
    val n = v.toDoubleOrNull() ?: return "${ProblemText.statLabel(req.stat)} must be a number."
    // A stat with no max in the catalogue accepts any number.
    val max = PartyCategories.stat(req.stat)?.max ?: return null
    // With a max of 50, "60" is refused and "50" is accepted, because only values strictly greater
    // are refused.
    return if (n > max) "${ProblemText.statLabel(req.stat)} is at most $max." else null
}

/** Writes a requirement of the create page into the draft: empty removes it. */
internal fun reqFieldSave(change: ((PartyDraft) -> Unit) -> Unit, stat: String, value: String) =
    change { if (value.isBlank()) it.reqs.remove(stat) else it.reqs[stat] = value.trim() }
