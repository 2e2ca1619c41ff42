package net.selvotec.mod.config

/** A page of settings; its [id] is its key in the settings file. */
open class Category(val name: String) : EntriesBuilder() {
    val id: String get() = name

    open val description: String get() = ""

    open val children: List<Category> get() = emptyList()

    val entries: List<ConfigEntry<*>> get() = elements.filterIsInstance<ConfigEntry<*>>()
}

/** The category that holds [element]. */
infix fun Config.categoryOf(element: ConfigElement): Category? {
    fun find(category: Category): Category? =
        if (element in category.elements) category else category.children.firstNotNullOfOrNull(::find)
    return children.firstNotNullOfOrNull(::find)
}
