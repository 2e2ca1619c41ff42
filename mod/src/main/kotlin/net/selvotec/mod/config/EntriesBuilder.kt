/*
 * Collects configuration elements declared through a builder DSL into an ordered list, checking
 * entry ids and grouping entries under toggleable subs. The typed factories return EntryProvider
 * objects whose last lambda builds an entry from an id and the configured builder. Buttons and
 * subs are built at once and passed to add. Declaration order matters: an entry belongs to
 * whichever toggleable sub was added last before it.
 */
package net.selvotec.mod.config

open class EntriesBuilder {

    /**
     * Every entry id accepted so far, kept so that add can reject duplicates; it is never cleared.
     */
    private val ids = mutableSetOf<String>()
    /**
     * Entries, buttons and subs in the order they were added.
     */
    internal val elements = mutableListOf<ConfigElement>()

    // Entries added after a toggleable sub are attached to it
    private var currentSub: Sub? = null

    /**
     * Recomputed on each access; subs that are not toggleable are left out.
     */
    val subs: List<Sub> get() = elements.asSequence().filterIsInstance<Sub>().filter { it.toggleable }.toList()

    internal fun add(element: ConfigElement) {
        (element as? ConfigEntry<*>)?.also { entry ->
            require(entry.id.isNotEmpty()) { "Entry id cannot be empty" }
            // Ids must be non-empty and free of dots, so an id such as "a.b" fails with
            // IllegalArgumentException.
            require('.' !in entry.id) { "Entry id ${entry.id} cannot contain '.'" }
            // Set.add returns false for a repeated id, so a second entry with that id fails here
            // and never reaches elements.
            require(ids.add(entry.id)) { "Entry with id ${entry.id} already exists" }
            // The link goes both ways: entry.sub points to the sub, and the sub's entries list
            // gains the entry.
            currentSub?.let {
                entry.sub = it
                it.entries.add(entry)
            }
        }
        (element as? Sub)?.also { group ->
            currentSub = group.takeIf { it.toggleable }
        }
        // A toggleable sub becomes the new grouping target. A sub that is not toggleable sets it
        // to null, so the entries after it belong to no sub.
        elements.add(element)
    }

    /**
     * The value given here becomes the entry's default. The first EntryProvider argument is null
     * in every factory.
     */
    fun boolean(value: Boolean, builder: TypeBuilder.() -> Unit = {}): EntryProvider<Boolean, TypeBuilder, BooleanEntry> = EntryProvider(null, ::TypeBuilder, builder) { id, b -> BooleanEntry(id, value, b.name, b.description) }

    fun int(value: Int, builder: NumberBuilder<Int>.() -> Unit = {}): EntryProvider<Int, NumberBuilder<Int>, NumberEntry<Int>> = number(value, Number::toInt, builder)

    fun long(value: Long, builder: NumberBuilder<Long>.() -> Unit = {}): EntryProvider<Long, NumberBuilder<Long>, NumberEntry<Long>> = number(value, Number::toLong, builder)

    fun float(value: Float, builder: NumberBuilder<Float>.() -> Unit = {}): EntryProvider<Float, NumberBuilder<Float>, NumberEntry<Float>> = number(value, Number::toFloat, builder)

    fun double(value: Double, builder: NumberBuilder<Double>.() -> Unit = {}): EntryProvider<Double, NumberBuilder<Double>, NumberEntry<Double>> = number(value, Number::toDouble, builder)

    /**
     * Shared by the four numeric factories. convert is handed to NumberEntry, for example
     * Number::toInt for int.
     */
    private fun <T> number(value: T, convert: (Number) -> T, builder: NumberBuilder<T>.() -> Unit): EntryProvider<T, NumberBuilder<T>, NumberEntry<T>> where T : Number, T : Comparable<T> = EntryProvider(null, { NumberBuilder(it) }, builder) { id, b -> NumberEntry(id, value, b.name, b.description, b.range, b.slider, convert) }

    fun color(value: Int, builder: ColorBuilder.() -> Unit = {}): EntryProvider<Int, ColorBuilder, ColorEntry> = EntryProvider(null, ::ColorBuilder, builder) { id, b -> ColorEntry(id, value, b.name, b.description, b.allowAlpha, b.presets) }

    fun string(value: String, builder: TypeBuilder.() -> Unit = {}): EntryProvider<String, TypeBuilder, StringEntry> = EntryProvider(null, ::TypeBuilder, builder) { id, b -> StringEntry(id, value, b.name, b.description) }

    fun keybind(default: String = KeybindEntry.UNBOUND, builder: KeybindBuilder.() -> Unit = {}): EntryProvider<String, KeybindBuilder, KeybindEntry> = EntryProvider(null, ::KeybindBuilder, builder) { id, b -> KeybindEntry(id, default, b.name, b.description, b.menuOnly) }

    fun choice(value: String, builder: ChoiceBuilder.() -> Unit = {}): EntryProvider<String, ChoiceBuilder, ChoiceEntry> = EntryProvider(null, ::ChoiceBuilder, builder) { id, b -> ChoiceEntry(id, value, b.name, b.description, b.options) }

    /**
     * The array is copied for each entry built, so later changes to the caller's array do not
     * alter the default.
     */
    fun strings(value: Array<String>, builder: StringsBuilder.() -> Unit = {}): EntryProvider<Array<String>, StringsBuilder, StringsEntry> = EntryProvider(null, ::StringsBuilder, builder) { id, b -> StringsEntry(id, value.copyOf(), b.name, b.description, b.template) }

    /**
     * Reified so that E::class.java can be passed to the entry along with the default.
     */
    inline fun <reified E : Enum<E>> option(value: E, noinline builder: TypeBuilder.() -> Unit = {}): EntryProvider<E, TypeBuilder, OptionEntry<E>> = EntryProvider(null, ::TypeBuilder, builder) { id, b -> OptionEntry(id, value, b.name, b.description, E::class.java) }

    /**
     * The vararg is reduced to a set, so options(A, A, B) gives {A, B}.
     */
    inline fun <reified E : Enum<E>> options(vararg value: E, noinline builder: TypeBuilder.() -> Unit = {}): EntryProvider<Set<E>, TypeBuilder, OptionsEntry<E>> = EntryProvider(null, ::TypeBuilder, builder) { id, b -> OptionsEntry(id, value.toSet(), b.name, b.description, E::class.java) }

    inline fun <reified E : Enum<E>> options(value: Collection<E>, noinline builder: TypeBuilder.() -> Unit = {}): EntryProvider<Set<E>, TypeBuilder, OptionsEntry<E>> = EntryProvider(null, ::TypeBuilder, builder) { id, b -> OptionsEntry(id, value.toSet(), b.name, b.description, E::class.java) }

    /**
     * The builder runs once and the button is added immediately.
     */
    fun button(builder: ButtonBuilder.() -> Unit) {
        val button = ButtonBuilder().apply(builder)
        add(Button(button.title, button.description, button.text, button.condition, button.callback))
    }

    /**
     * Added immediately; it becomes the grouping target only if it is toggleable.
     */
    fun sub(builder: SubBuilder.() -> Unit) {
        val sub = SubBuilder().apply(builder)
        add(Sub(sub.title, sub.description, sub.condition))
    }

    /**
     * Wraps the provider so that onChange receives the old and new values; nothing is added to
     * elements here.
     */
    fun <T : Any, E : ConfigEntry<T>> observable(provider: ConfigDelegateProvider<T, out E>, onChange: (old: T, value: T) -> Unit): ObservableEntry<T, E> = ObservableEntry(provider, onChange)

    companion object {
        // Returns its argument unchanged.
        fun literal(value: String) = value
    }

}
