/*
 * Finds config elements matching a text query by walking categories depth-first from the root.
 * Each non-Sub element is matched against its own fields, its nested category names and the
 * preceding Sub's title, with § codes stripped.
 */
package net.selvotec.mod.config

/**
 * Matches each § together with the one character after it.
 */
private val FORMATTING = Regex("§.")

fun String.stripFormatting(): String = replace(FORMATTING, "")

private fun ownText(element: ConfigElement): List<String> = when (element) {
    is Button -> listOfNotNull(element.title, element.description, element.text)
    is ConfigEntry -> listOf(element.name, element.description, element.id)
    is Sub -> emptyList()
}

fun search(config: Config, query: String): List<SearchHit> {
    // Repeated spaces produce empty pieces, which are filtered out, so a blank query returns no
    // hits.
    val words = query.lowercase().split(' ').filter { it.isNotBlank() }
    if (words.isEmpty()) return emptyList()
    val hits = ArrayList<SearchHit>()

    fun visit(path: List<Category>) {
        val category = path.last()
        // The root is dropped, so a path [config, A, B] contributes "A B".
        val names = path.drop(1).joinToString(" ") { it.name }
        // Most recent Sub seen in this category; its title is searched along with the elements after it
        var sub: Sub? = null
        for (element in category.elements) {
            if (element is Sub) {
                sub = element
                continue
            }
            val text = (ownText(element) + names + listOfNotNull(sub?.title))
                .joinToString(" ").stripFormatting().lowercase()
            // Words match as substrings in any order, so "vol mus" matches "music volume".
            if (words.all { word -> word in text }) hits += SearchHit(path, sub, element)
        }
        for (child in category.children) visit(path + child)
    }

    visit(listOf(config))
    return hits
}
