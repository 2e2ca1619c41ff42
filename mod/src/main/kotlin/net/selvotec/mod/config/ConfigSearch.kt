/*
 * Finds config rows whose own text, category path and nearest preceding Sub title together contain
 * every query word, ignoring case and § formatting codes; hits come in depth-first tree order.
 */
package net.selvotec.mod.config

private val FORMATTING = Regex("§.")

fun String.stripFormatting(): String = replace(FORMATTING, "")

/** A config row's own words. */
private fun ConfigElement.ownText(): List<String> = when (this) {
    is ConfigEntry<*> -> listOf(name, description, id)
    is Button -> listOfNotNull(title, description, text)
    is Sub -> emptyList()
}

/** Walks the whole tree: a row's own text, its category path, and the title of the nearest
 *  preceding heading. */
fun search(config: Config, query: String): List<SearchHit> {
    val words = query.lowercase().split(' ').filter { it.isNotBlank() }
    // A blank query yields no hits rather than every row.
    if (words.isEmpty()) return emptyList()

    val hits = ArrayList<SearchHit>()
    fun visit(path: List<Category>) {
        val category = path.last()
        // The root's name is skipped, so path [root, A, B] contributes "A B".
        val names = path.drop(1).joinToString(" ") { it.name }
        // Reset per category, so a Sub heading applies only to later rows in it.
        var sub: Sub? = null
        for (element in category.elements) {
            if (element is Sub) {
                sub = element
                continue
            }
            val haystack = (element.ownText() + names + listOfNotNull(sub?.title))
                .joinToString(" ")
                .stripFormatting()
                .lowercase()
            // Substring test: words may match in any order, even inside longer words.
            if (words.all { it in haystack }) hits += SearchHit(path, sub, element)
        }
        for (child in category.children) visit(path + child)
    }
    visit(listOf(config))
    return hits
}
