package net.selvotec.mod.config

import com.google.gson.JsonElement
import kotlin.reflect.KProperty

/**
 * Uma entrada tipada.
 */
sealed class ConfigEntry<T>(
    val id: String,
    val default: T,
    val name: String,
    val description: String,
) : ConfigElement {

    var value: T = default
        private set

    var onChange: (T, T) -> Unit = { _, _ -> }

    internal var sub: Sub? = null

    /**
     * Requisitos de visibilidade — todos precisam ser cumpridos. Sem requisitos (vazio)
     * [requirementsMet] é sempre verdadeiro.
     */
    var requirements: List<Requirement> = emptyList()
        internal set

    /**
     * Booleanas com alguma condition apontando para esta entrada. Quando esta entrada
     * muda, [notifyChanges] observa essas booleanas e dispara o [onChange] das que mudaram.
     */
    internal val dependents = LinkedHashSet<BooleanEntry>()

    /** Registra esta entrada como dependente de cada origem dos requirements. */
    internal fun linkRequirements() {
        if (this !is BooleanEntry) return
        for (condition in requirements.flatMap { it.conditions }) {
            condition.entry?.dependents?.add(this)
        }
    }

    // ── Visibilidade (requirements) ───────────────────────────────────────────
    val requirementsMet: Boolean get() = requirements.all { it.met }

    /** Valor efetivo; subclasses podem sobrepor o valor salvo. Usado por get/estado. */
    internal open val effectiveValue: T get() = value

    fun get(): T = effectiveValue

    fun set(newValue: T) = notifyChanges(listOf(this), includeRoots = false) {
        val old = effectiveValue
        value = newValue
        val now = effectiveValue
        if (!same(old, now)) onChange(old, now)
    }

    fun reset() = set(default)

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = effectiveValue
    operator fun setValue(thisRef: Any?, property: KProperty<*>, newValue: T) = set(newValue)

    /** Igualdade para "mudou?". */
    internal open fun same(a: T, b: T): Boolean = a == b

    internal abstract fun toJson(): JsonElement
    internal abstract fun parse(json: JsonElement): T?

    /** Linhas de comentário para o JSON: [description] + [typeComments] da subclasse. */
    internal fun comments(): List<String> =
        listOfNotNull(description.takeIf { it.isNotEmpty() }) + typeComments()

    /** Pistas por tipo. Base não tem nenhuma. */
    internal open fun typeComments(): List<String> = emptyList()
}
