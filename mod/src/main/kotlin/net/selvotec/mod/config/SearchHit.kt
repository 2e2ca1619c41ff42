/*
 * A search result that gives an element along with its category path and, where it has one, its
 * group.
 */
package net.selvotec.mod.config

class SearchHit internal constructor(
    val path: List<Category>,
    val sub: Sub?,
    val element: ConfigElement
) {
    /**
     * last() throws if the path is empty.
     */
    val category get() = path.last()
}
