/*
 * Builds the settings window from the GUI DSL. App keeps the window state: page, search query,
 * What's New, focused setting, collapsed groups, open list editor and pending warning. It passes a
 * Ui bundle of callbacks down to the page builders, rows and controls. A control writes its entry,
 * then calls ui.changed, which saves the whole config and bumps revision so rows get fresh props.
 * Turning on a setting with a warning or caution goes through ui.confirm. That holds the change
 * until the modal's Turn On button runs it.
 */
package net.selvotec.mod.config

import com.google.gson.JsonPrimitive
import com.mojang.blaze3d.platform.InputConstants
import net.selvotec.guilib.core.dom.component
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.aside
import net.selvotec.guilib.core.dsl.button
import net.selvotec.guilib.core.dsl.checkbox
import net.selvotec.guilib.core.dsl.classNames
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.header
import net.selvotec.guilib.core.dsl.input
import net.selvotec.guilib.core.dsl.main
import net.selvotec.guilib.core.dsl.modal
import net.selvotec.guilib.core.dsl.scroll
import net.selvotec.guilib.core.dsl.segmented
import net.selvotec.guilib.core.dsl.select
import net.selvotec.guilib.core.dsl.slider
import net.selvotec.guilib.core.dsl.span
import net.selvotec.guilib.core.dsl.switch
import net.selvotec.guilib.core.dsl.useEscapeBack
import net.selvotec.mod.guis.look.useSboScale
import net.selvotec.mod.guis.look.useSboTheme

/** What [ConfigGui] opens the settings with. */
internal data class AppProps(
    val config: Config,
    val onBack: (() -> Unit)?,
    val whatsNew: WhatsNew?,
    val initialPage: Category?,
    val initialQuery: String,
    val focus: ConfigElement?,
    val escapeBack: Boolean,
)

/**
 * The settings window: the categories on the side; the page, search results or What's New beside
 * them. Every change is saved at once.
 */
internal val App = component<AppProps>("ConfigApp") { props ->
    useSboScale()
    useSboTheme("config")
    val config = props.config
    val whatsNew = props.whatsNew
    /**
     * Starts at the given page, else at the first category; first() throws if the config has no
     * categories.
     */
    var page by useState(props.initialPage ?: config.children.first())
    /**
     * What's New opens by itself only when set to auto-open and the window was not opened at a
     * given page or setting.
     */
    var showWhatsNew by useState(whatsNew != null && whatsNew.autoOpen && props.initialPage == null && props.focus == null)
    var query by useState(props.initialQuery)
    var focus by useState(props.focus)
    /**
     * Incremented by ui.changed and passed into every row's props, so after a save each row is
     * built again with its entry's current value.
     */
    var revision by useState(0)
    /**
     * Holds group keys of the form "categoryId/subTitle", built the same way by categoryPage.
     */
    var collapsed by useState(setOf<String>())
    var editing by useState<StringsEntry?>(null)
    var pending by useState<PendingWarning?>(null)

    /**
     * show takes a known category; jump looks it up with categoryOf and does nothing when that
     * gives null. Both clear the search and leave What's New.
     */
    val ui = Ui(
        changed = {
            config.save()
            revision++
        },
        show = { category, element ->
            page = category
            focus = element
            query = ""
            showWhatsNew = false
        },
        jump = { element -> (config categoryOf element)?.let { page = it; focus = element; query = ""; showWhatsNew = false } },
        collapsed = collapsed,
        toggle = { key -> collapsed = if (key in collapsed) collapsed - key else collapsed + key },
        edit = { editing = it },
        // A setting with a warning or caution turns on only once the player accepts it.
        confirm = { entry, accept -> if (entry.warning ?: entry.caution != null) pending = PendingWarning(entry, accept) else accept() },
    )

    /**
     * Runs onOpen each time showWhatsNew becomes true, whether opened automatically or by its
     * button.
     */
    useEffect(showWhatsNew) { if (showWhatsNew) whatsNew?.onOpen?.invoke() }
    val back = props.onBack
    /**
     * Escape is handled only when something can close. An open list editor closes first; only
     * without one does Escape call back.
     */
    useEscapeBack(editing != null || (props.escapeBack && back != null)) { if (editing != null) editing = null else back?.invoke() }

    div("cfg-app") {
        header("cfg-header") {
            span("cfg-title") { +"SBO ${config.name}" }
            input("cfg-search", placeholder = "Search settings", value = query, onChange = { query = it.value })
            if (back != null) button("cfg-back", onClick = { back() }) { +"Back" }
        }
        div("cfg-body") {
            aside("cfg-categories") {
                if (whatsNew != null) {
                    // Active only while the search box is blank, since a non-blank query replaces
                    // whatever page is shown.
                    button(classNames("cfg-category", "cfg-whatsnew"), active = showWhatsNew && query.isBlank(), onClick = { showWhatsNew = true; query = "" }) { +"What's New" }
                }
                for (category in config.children) {
                    button("cfg-category", active = !showWhatsNew && query.isBlank() && category == page, onClick = { ui.show(category, null) }) { +category.name }
                }
            }
            main("cfg-page") {
                // A non-blank query wins over What's New, which wins over the category page; the
                // scroll key follows the same order.
                scroll("cfg-rows", key = if (query.isNotBlank()) "search" else if (showWhatsNew) "whatsnew" else page.id) {
                    when {
                        query.isNotBlank() -> searchPage(config, query, revision, ui)
                        showWhatsNew && whatsNew != null -> whatsNewPage(whatsNew, revision, ui)
                        else -> categoryPage(page, revision, focus, ui)
                    }
                }
            }
        }
        // Copied to a val so the smart cast to non-null holds inside the modal's lambdas.
        val warning = pending
        modal(warning != null, onClose = { pending = null }, cardClass = "cfg-confirm") {
            if (warning != null) {
                div("cfg-confirm-title") { +warning.entry.name }
                div("cfg-confirm-text") { +(warning.entry.warning ?: warning.entry.caution).orEmpty() }
                div("cfg-confirm-buttons") {
                    button("cfg-cancel", onClick = { pending = null }) { +"Cancel" }
                    button("cfg-accept", onClick = { pending = null; warning.accept() }) { +"Turn On" }
                }
            }
        }
        // The editor's close callback also calls ui.changed, so closing saves and redraws once
        // more.
        editing?.let { entry -> invoke(Editor, EditorProps(entry, { editing = null; ui.changed() }, ui.changed)) }
    }
}

/**
 * Walks the elements in order. Each Sub starts a group that lasts until the next Sub. A group
 * whose condition is false, or whose key is in ui.collapsed, hides every element in it. A Sub with
 * an empty title draws no header but still groups. Elements before the first Sub always show.
 */
private fun NodeBuilder.categoryPage(category: Category, revision: Int, focus: ConfigElement?, ui: Ui) {
    div("cfg-page-title") { +category.name }
    if (category.description.isNotEmpty()) div("cfg-page-description") { +category.description }
    var sub: Sub? = null
    for (element in category.elements) {
        if (element is Sub) {
            sub = element
            if (element.condition() && element.title.isNotEmpty()) {
                invoke(SubHeader, SubHeaderProps(element, element.enabled, "${category.id}/${element.title}", ui))
            }
            continue
        }
        val group = sub
        if (group != null && (!group.condition() || "${category.id}/${group.title}" in ui.collapsed)) continue
        // element == focus highlights the row the window or a search hit pointed at.
        row(RowProps(element, revision, element == focus), ui)
    }
}

private fun NodeBuilder.searchPage(config: Config, query: String, revision: Int, ui: Ui) {
    val hits = search(config, query)
    // An empty result shows a message quoting the query; otherwise each hit is a row carrying its
    // location.
    if (hits.isEmpty()) div("cfg-empty") { +"No setting matches \"$query\"." }
    for (hit in hits) row(RowProps(hit.element, revision, false, hit), ui)
}

private fun NodeBuilder.whatsNewPage(whatsNew: WhatsNew, revision: Int, ui: Ui) {
    div("cfg-page-title") { +whatsNew.title }
    div("cfg-page-description") { +whatsNew.description }
    whatsNew.setting?.let { row(RowProps(it, revision, false), ui) }
    // Only hits that are ConfigEntry and pass switchable are set by Enable all and Disable all.
    val switchable = whatsNew.hits.map { it.element }.filterIsInstance<ConfigEntry<*>>().filter(::switchable)
    div("cfg-whatsnew-buttons") {
        button("cfg-enable-all", onClick = { switchable.forEach { switchTo(it, true) }; ui.changed() }) { +"Enable all" }
        button("cfg-disable-all", onClick = { switchable.forEach { switchTo(it, false) }; ui.changed() }) { +"Disable all" }
    }
    for (hit in whatsNew.hits) row(RowProps(hit.element, revision, false, hit), ui)
}

/** Why [element] is greyed out, or null while it can be used. */
private fun reason(element: ConfigElement): String? {
    // Only ConfigEntry elements can be greyed out.
    val entry = element as? ConfigEntry<*> ?: return null
    // A switched-off group is reported before any requirement.
    entry.sub?.let { if (!it.enabled) return "Needs ${it.title} on" }
    // Keeps the unmet conditions of each unmet requirement. For example, conditions on entry A
    // with state "on" and on entry B with an empty state give "Needs A on or B".
    val unmet = entry.requirements.filterNot { it.isMet(false) }.flatMap { r -> r.conditions.filterNot { it.isMet(false) } }
    if (unmet.isEmpty()) return null
    return "Needs " + unmet.joinToString(" or ") { c -> listOfNotNull(c.entry?.name, c.state.takeIf { it.isNotEmpty() }).joinToString(" ") }
}

private fun NodeBuilder.row(props: RowProps, ui: Ui) {
    val element = props.element
    val reason = reason(element)
    val id = (element as? ConfigEntry<*>)?.id
    div(classNames("cfg-row", "focused" to props.highlighted, "disabled" to (reason != null)), id = id) {
        div("cfg-row-text") {
            // Search hits show where they live: the path names without the first, plus a non-empty
            // group title, joined by ›. For example, a path Root, Diana with group Guess reads
            // "Diana › Guess". Clicking it opens that category focused on this element.
            props.hit?.let { hit ->
                val where = (hit.path.drop(1).map { it.name } + listOfNotNull(hit.sub?.title?.takeIf { it.isNotEmpty() })).joinToString(" › ")
                span("cfg-where", onClick = { ui.show(hit.category, element) }) { +where }
            }
            when (element) {
                is ConfigEntry<*> -> {
                    span("cfg-name") { +element.name }
                    if (element.description.isNotEmpty()) span("cfg-description") { +element.description }
                }
                is Button -> {
                    span("cfg-name") { +element.title }
                    if (element.description.isNotEmpty()) span("cfg-description") { +element.description }
                }
                is Sub -> span("cfg-name") { +element.title }
            }
            reason?.let { span("cfg-reason") { +it } }
        }
        div("cfg-control") { control(element, props.revision, ui) }
    }
}

/**
 * The cast checks nothing itself, so the value passed must already be of the entry's own type.
 */
@Suppress("UNCHECKED_CAST")
private fun ConfigEntry<*>.setAny(value: Any) = (this as ConfigEntry<Any>).set(value)

private fun NodeBuilder.control(element: ConfigElement, revision: Int, ui: Ui) {
    when (element) {
        is Sub -> {}
        is Button -> button("cfg-button", disabled = !element.condition(), onClick = { element.callback(); ui.changed() }) { +(element.text ?: element.title) }
        is BooleanEntry -> switch(element.value) { event ->
            val turnOn = { element.set(event.checked); ui.changed() }
            // Turning a switch on may ask for confirmation first; turning it off always applies at
            // once.
            if (event.checked) ui.confirm(element, turnOn) else turnOn()
        }
        is NumberEntry<*> -> invoke(NumberField, NumberProps(element, revision, ui))
        is StringEntry -> input("cfg-text", value = element.value, onChange = { element.set(it.value); ui.changed() })
        is StringsEntry -> button("cfg-edit", onClick = { ui.edit(element) }) { +"Edit (${element.value.size})" }
        is ColorEntry -> {
            span("cfg-swatch", style = "background: ${element.toJson().asString}") { +element.toJson().asString }
            // Text that parse rejects is ignored without a message; only a parsed colour is set
            // and saved.
            input("cfg-color", placeholder = "#RRGGBB", onChange = { event -> element.parse(JsonPrimitive(event.value))?.let { element.set(it); ui.changed() } })
            for (preset in element.presets) {
                // The title shows the preset as eight hex digits; the !! throws if parse rejects a
                // preset.
                button("cfg-preset", title = "#%08X".format(preset), onClick = { element.set(element.parse(JsonPrimitive(preset))!!); ui.changed() })
            }
        }
        is KeybindEntry -> keybindField(KeybindProps(element, element.value, element.conflicts(), element.effectiveValue != element.value, ui.changed), ui)
        is OptionEntry<*> -> segmented(element.value.id, { id ->
            val picked = element.constants.first { it.id == id }
            val set = { element.setAny(picked); ui.changed() }
            // Confirmation is asked only when moving from an off option to one that is not off.
            // Switching between other options applies at once.
            if (element.value.isOff && !picked.isOff) ui.confirm(element, set) else set()
        }, className = "cfg-option") {
            element.constants.forEach { option(it.id, it.optionLabel, it.optionDescription.takeIf(String::isNotEmpty)) }
        }
        is OptionsEntry<*> -> div("cfg-options") {
            for (constant in element.constants) {
                val on = constant in element.value
                checkbox(on, { event ->
                    val names = element.value.map { it.name }.toSet()
                    // The selection is rebuilt from names, adding or removing this constant's
                    // name, and written back through setNames.
                    element.setNames(if (event.checked) names + constant.name else names - constant.name)
                    ui.changed()
                }, constant.optionLabel)
            }
        }
        is ChoiceEntry -> select(element.value, { element.set(it.value); ui.changed() }, "cfg-choice") {
            element.options().forEach { option(it.id, it.label, it.description.takeIf(String::isNotEmpty)) }
        }
    }
}

private data class NumberProps(val entry: NumberEntry<*>, val revision: Int, val ui: Ui)

/** A number as a slider, or a field that takes a typed number only inside the entry's range. */
private val NumberField = component<NumberProps>("NumberField") { props ->
    val entry = props.entry
    var error by useState<String?>(null)
    var draft by useState("")
    /**
     * Every number goes through entry.parse. A rejected value leaves the entry unchanged and shows
     * the entry's typeComments as the error.
     */
    fun take(value: Number) {
        val parsed = entry.parse(JsonPrimitive(value))
        if (parsed == null) {
            error = entry.typeComments().joinToString()
            return
        }
        error = null
        entry.setAny(parsed)
        props.ui.changed()
    }
    val range = entry.range
    if (entry.slider && range != null) {
        // A slider only when the entry asks for one and has a range; it moves in steps of 1.
        slider(entry.value.toFloat(), onValueChange = { take(it) }, min = range.start.toFloat(), max = range.endInclusive.toFloat(), step = 1f, showValue = true, className = "cfg-slider")
    } else {
        // The draft keeps exactly what was typed, while the placeholder shows the stored value.
        // Typing "12a" keeps "12a" in the field and shows "Not a number".
        input("cfg-number", placeholder = entry.value.toString(), value = draft, onChange = { event ->
            draft = event.value
            event.value.toBigDecimalOrNull()?.let(::take) ?: run { error = "Not a number" }
        })
    }
    error?.let { span("cfg-error") { +it } }
}

/** A key binding: click the field, then press the key or a mouse button; Escape unbinds. */
private fun NodeBuilder.keybindField(props: KeybindProps, ui: Ui) {
    val entry = props.entry
    // The label is the part after the last dot, upper-cased. "key.keyboard.r" shows R, and a mouse
    // binding such as "key.mouse.left" shows MOUSE LEFT.
    val label = if (props.value == KeybindEntry.UNBOUND) "None"
        else (if (props.value.startsWith("key.mouse.")) "MOUSE " else "") + props.value.substringAfterLast('.').uppercase()
    fun bind(key: String) {
        val set = { entry.set(key); props.changed() }
        // Confirmation is asked only when an unbound key gets a binding; rebinding or unbinding
        // applies at once.
        if (props.value == KeybindEntry.UNBOUND && key != KeybindEntry.UNBOUND) ui.confirm(entry, set) else set()
    }
    // Escape unbinds; any other key becomes "key.keyboard." followed by its lower-cased name.
    input(classNames("cfg-keybind", "conflict" to props.conflicts.isNotEmpty(), "locked" to props.locked), placeholder = label,
        onKeyDown = { event -> bind(if (event.key == "Escape") KeybindEntry.UNBOUND else "key.keyboard.${event.key.lowercase()}") },
        onMouseDown = { event -> bind(InputConstants.Type.MOUSE.getOrCreate(event.button).name) })
    if (props.conflicts.isNotEmpty()) span("cfg-conflict") { +"Also bound to ${props.conflicts.joinToString()}" }
}

/** Edits a list of strings: a field a line, removing lines and adding new ones from the template; each change is saved and shown at once. */
private val Editor = component<EditorProps>("StringsEditor") { props ->
    val entry = props.entry
    fun put(lines: Array<String>) { entry.set(lines); props.changed() }
    modal(true, onClose = props.close, cardClass = "cfg-editor") {
        div("cfg-editor-title") { +entry.name }
        entry.value.forEachIndexed { index, line ->
            div("cfg-editor-line") {
                // Each edit builds a new array and sets it: a copy with one line changed, a
                // filtered copy, or an appended copy. entry.value is never changed in place.
                input("cfg-editor-input", placeholder = "Line ${index + 1}", value = line, onChange = { event -> put(entry.value.copyOf().also { it[index] = event.value }) })
                button("cfg-editor-remove", title = "Remove", onClick = { put(entry.value.filterIndexed { i, _ -> i != index }.toTypedArray()) }) { +"Remove" }
            }
        }
        div("cfg-editor-buttons") {
            // Appends the entry's template, or an empty line when it has none.
            button("cfg-editor-add", onClick = { put(entry.value + (entry.template ?: "")) }) { +"Add" }
            button("cfg-editor-done", onClick = { props.close() }) { +"Done" }
        }
    }
}

/** A group's heading: its title, a switch for its settings when it has one, and collapse. */
private val SubHeader = component<SubHeaderProps>("SubHeader") { props ->
    val sub = props.sub
    div("cfg-sub", id = props.key) {
        span("cfg-sub-title") { +sub.title }
        if (sub.description.isNotEmpty()) span("cfg-description") { +sub.description }
        // Shown only for toggleable groups. It sets sub.enabled directly, which is what reason()
        // reads to grey out the group's entries.
        if (sub.toggleable) switch(props.enabled) { event -> sub.enabled = event.checked; props.ui.changed() }
        button("cfg-collapse", onClick = { props.ui.toggle(props.key) }) { +if (props.key in props.ui.collapsed) "Show" else "Hide" }
    }
}
