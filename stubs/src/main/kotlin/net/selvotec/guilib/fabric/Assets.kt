// Stand-in for the maker's GUI library (net.selvotec.guilib): stylesheets and images are resources
// named `namespace:path`, read from `assets/<namespace>/<path>` on the classpath.
package net.selvotec.guilib.fabric

internal object Assets {
    /** The resource's bytes; a missing one is an error, as in the game. */
    fun require(id: String): ByteArray {
        val namespace = id.substringBefore(':', "minecraft")
        val path = "assets/$namespace/${id.substringAfter(':')}"
        val stream = (Thread.currentThread().contextClassLoader ?: Assets::class.java.classLoader).getResourceAsStream(path)
            ?: throw IllegalStateException("GUI resource not found: $id (looked for $path on the classpath)")
        return stream.use { it.readBytes() }
    }

    fun stylesheets(ids: List<String>): Map<String, String> = ids.associateWith { String(require(it), Charsets.UTF_8) }
}
