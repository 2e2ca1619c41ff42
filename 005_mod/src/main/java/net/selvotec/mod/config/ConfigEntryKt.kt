@file:JvmName("ConfigEntryKt")

package net.selvotec.mod.config

/**
 * Ponto único de mutação do sistema: descobre os dependentes transitivos dos [roots],
 * captura seus valores efetivos, roda [change] e notifica onChange das booleanas cujo
 * valor efetivo mudou. Ciclos entre dependentes não causam recursão infinita: cada
 * booleana é coletada uma única vez.
 */
fun notifyChanges(
    roots: Collection<ConfigEntry<*>>,
    includeRoots: Boolean,
    change: () -> Unit,
) {
    val watched = LinkedHashSet<BooleanEntry>()
    roots.forEach { root ->
        if (includeRoots && root is BooleanEntry) watched.add(root)
        collectDependents(watched, root)
    }
    if (!includeRoots) watched.removeAll(roots.toSet())

    val before = watched.associateWith { it.get() }
    change()

    before.forEach { (entry, old) ->
        val now = entry.get()
        if (old != now) entry.onChange(old, now)
    }
}

private fun collectDependents(watched: LinkedHashSet<BooleanEntry>, entry: ConfigEntry<*>) {
    for (dependent in entry.dependents) {
        if (watched.add(dependent)) collectDependents(watched, dependent)
    }
}
