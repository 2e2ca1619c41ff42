/*
 * Collects configuration elements in declaration order into one list, checking entry ids and
 * attaching each entry to the most recent toggleable sub. The typed factories (boolean, int,
 * color, choice, option and the rest) do not add anything themselves: each returns an
 * EntryProvider holding a builder constructor, the caller's configuration lambda and a factory
 * that turns an id and the configured builder into a concrete entry. Buttons and subs are built
 * and passed to add at once. The ids set, the elements list and currentSub are shared by every add
 * call, so call order decides which sub an entry falls under.
 */
package net.selvotec.mod.config

import java.util.EnumSet

open class EntriesBuilder {
    /**
     * Every entry id accepted so far, used by add to reject duplicates across the whole builder.
     */
    private val ids = mutableSetOf<String>()

    internal val elements = mutableListOf<ConfigElement>()

    /**
     * The latest toggleable sub; entries added after it are attached to it until another Sub
     * arrives, and a non-toggleable Sub resets this to null.
     */
    private var currentSub: Sub? = null

    /**
     * Recomputed on each read by scanning elements, so it lists only toggleable subs, in
     * declaration order.
     */
    val subs: List<Sub> get() = elements.filterIsInstance<Sub>().filter { it.toggleable }

    /**
     * The empty and '.' checks run before ids.add, so a rejected id is never recorded; adding
     * "speed" twice makes the second ids.add return false, require throws IllegalArgumentException
     * and the element is not appended.
     */
    internal fun add(element: ConfigElement) {
        if (element is ConfigEntry<*>) {
            require(element.id.isNotEmpty()) { "Entry id cannot be empty" }
            require('.' !in element.id) { "Entry id ${element.id} cannot contain '.'" }
            require(ids.add(element.id)) { "Entry with id ${element.id} already exists" }

            // The entry is linked to the sub before it is appended, so elements and sub.entries
            // keep the same relative order.
            currentSub?.let { sub ->
                element.sub = sub
                sub.entries += element
            }
        }
        if (element is Sub) {
            // Only toggleable subs collect the entries that follow them
            currentSub = element.takeIf { it.toggleable }
        }

        // Every element kind is appended, including buttons and subs, so elements mirrors the
        // exact order of calls.
        elements += element
    }

    fun boolean(
        value: Boolean,
        builder: TypeBuilder.() -> Unit = {}
    ): EntryProvider<Boolean, TypeBuilder> = EntryProvider(null, ::TypeBuilder, builder) { id, b ->
        BooleanEntry(
            id = id,
            default = value,
            name = b.name,
            description = b.description
        )
    }

    fun int(
        value: Int,
        builder: NumberBuilder<Int>.() -> Unit = {}
    ): EntryProvider<Int, NumberBuilder<Int>> = number(value, Number::toInt, builder)

    fun long(
        value: Long,
        builder: NumberBuilder<Long>.() -> Unit = {}
    ): EntryProvider<Long, NumberBuilder<Long>> = number(value, Number::toLong, builder)

    fun float(
        value: Float,
        builder: NumberBuilder<Float>.() -> Unit = {}
    ): EntryProvider<Float, NumberBuilder<Float>> = number(value, Number::toFloat, builder)

    fun double(
        value: Double,
        builder: NumberBuilder<Double>.() -> Unit = {}
    ): EntryProvider<Double, NumberBuilder<Double>> = number(value, Number::toDouble, builder)

    /**
     * One generic path serves all four numeric types; the cast function is handed to the entry,
     * and T must also be Comparable to itself.
     */
    private fun <T : Number> number(
        value: T,
        cast: Number.() -> T,
        builder: NumberBuilder<T>.() -> Unit
    ): EntryProvider<T, NumberBuilder<T>> where T : Comparable<T> =
        EntryProvider(null, { NumberBuilder<T>(it) }, builder) { id, b ->
            NumberEntry(
                id = id,
                default = value,
                name = b.name,
                description = b.description,
                range = b.range,
                slider = b.slider,
                cast = cast
            )
        }

    fun color(
        value: Int,
        builder: ColorBuilder.() -> Unit = {}
    ): EntryProvider<Int, ColorBuilder> = EntryProvider(null, ::ColorBuilder, builder) { id, b ->
        ColorEntry(
            id = id,
            default = value,
            name = b.name,
            description = b.description,
            allowAlpha = b.allowAlpha,
            presets = b.presets
        )
    }


    fun string(
        value: String,
        builder: TypeBuilder.() -> Unit = {}
    ): EntryProvider<String, TypeBuilder> = EntryProvider(null, ::TypeBuilder, builder) { id, b ->
        StringEntry(
            id = id,
            default = value,
            name = b.name,
            description = b.description
        )
    }

    /**
     * With no argument the default is KeybindEntry.UNBOUND.
     */
    fun keybind(
        default: String = KeybindEntry.UNBOUND,
        builder: KeybindBuilder.() -> Unit = {}
    ): EntryProvider<String, KeybindBuilder> = EntryProvider(null, ::KeybindBuilder, builder) { id, b ->
        KeybindEntry(
            id = id,
            default = default,
            name = b.name,
            description = b.description,
            menuOnly = b.menuOnly
        )
    }

    fun choice(
        value: String,
        builder: ChoiceBuilder.() -> Unit = {}
    ): EntryProvider<String, ChoiceBuilder> = EntryProvider(null, ::ChoiceBuilder, builder) { id, b ->
        ChoiceEntry(
            id = id,
            default = value,
            name = b.name,
            description = b.description,
            options = b.options
        )
    }

    /**
     * The default is a copy of the caller's array, so later changes to that array do not alter the
     * entry's default.
     */
    fun strings(
        value: Array<String>,
        builder: StringsBuilder.() -> Unit = {}
    ): EntryProvider<Array<String>, StringsBuilder> = EntryProvider(null, ::StringsBuilder, builder) { id, b ->
        StringsEntry(
            id = id,
            default = value.copyOf(),
            name = b.name,
            description = b.description,
            template = b.template
        )
    }


    /**
     * Reified E lets enumValues list every constant, in declaration order, as the allowed options.
     */
    inline fun <reified E : Enum<E>> option(
        value: E,
        builder: TypeBuilder.() -> Unit = {}
    ): EntryProvider<E, TypeBuilder> = EntryProvider(null, ::TypeBuilder, builder) { id, b ->
        OptionEntry(
            id = id,
            default = value,
            name = b.name,
            description = b.description,
            options = enumValues<E>().toList()
        )
    }

    /**
     * Starting from an empty EnumSet means duplicates in the array collapse and an empty array
     * gives an empty default set.
     */
    inline fun <reified E : Enum<E>> options(
        value: Array<E>,
        builder: TypeBuilder.() -> Unit = {}
    ): EntryProvider<Set<E>, TypeBuilder> = EntryProvider(null, ::TypeBuilder, builder) { id, b ->
        OptionsEntry(
            id = id,
            default = EnumSet.noneOf(E::class.java).apply { addAll(value.toSet()) },
            name = b.name,
            description = b.description,
            options = enumValues<E>().toList(),
            enum = E::class.java
        )
    }

    /**
     * Same as the array overload, but takes any collection and adds it directly.
     */
    inline fun <reified E : Enum<E>> options(
        value: Collection<E>,
        builder: TypeBuilder.() -> Unit = {}
    ): EntryProvider<Set<E>, TypeBuilder> = EntryProvider(null, ::TypeBuilder, builder) { id, b ->
        OptionsEntry(
            id = id,
            default = EnumSet.noneOf(E::class.java).apply { addAll(value) },
            name = b.name,
            description = b.description,
            options = enumValues<E>().asList(),
            enum = E::class.java
        )
    }

    /**
     * Unlike the typed factories, the button is constructed and added immediately instead of being
     * returned as a provider.
     */
    fun button(
        builder: ButtonBuilder.() -> Unit
    ) {
        val b = ButtonBuilder().apply(builder)
        add(Button(
            title = b.title,
            description = b.description,
            text = b.text,
            condition = b.condition,
            callback = b.callback
        ))
    }

    /**
     * Each call adds a new Sub; add then decides from its toggleable flag whether the entries that
     * follow are collected under it.
     */
    fun sub(builder: SubBuilder.() -> Unit) {
        val sub = SubBuilder()
            .apply(builder)

        add(Sub(
            title = sub.title,
            description = sub.description,
            condition = sub.condition
        ))
    }

    /**
     * Only wraps the given provider and callback in an ObservableEntry; nothing is added to
     * elements here.
     */
    fun <T> observable(
        entry: ConfigDelegateProvider<T>,
        onChange: (T, T) -> Unit
    ): ObservableEntry<T> {
        return ObservableEntry(entry, onChange)
    }

    companion object {
        /**
         * Returns its argument unchanged.
         */
        fun literal(value: String): String {
            return value
        }
    }
}
