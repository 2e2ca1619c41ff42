package net.selvotec.mod.config

/** Configurable settings with a [ConfigEntry.since] version after [after] and up to (including) [upTo]. */
fun newSettings(config: Config, after: ModVersion, upTo: ModVersion): List<SearchHit> {
  val hits = mutableListOf<SearchHit>()
  fun visit(path: List<Category>) {
    // Entries listed after a Sub are attributed to it, until the next Sub in this category.
    var sub: Sub? = null
    for (element in path.last().elements) {
      if (element is Sub) sub = element
      val entry = element as? ConfigEntry<*> ?: continue
      val since = entry.since ?: continue
      // The range excludes after and includes upTo.
      if (since > after && since <= upTo) hits += SearchHit(path, sub, element)
    }
    // Each child extends the path, so every hit carries its full category chain.
    path.last().children.forEach { visit(path + it) }
  }
  visit(listOf(config))
  // Newest first. Only ConfigEntry elements are added, so the cast holds.
  return hits.sortedByDescending { (it.element as ConfigEntry<*>).since }
}

/** Whether a setting can be flipped with one click (boolean, or option with an off state). */
fun switchable(entry: ConfigEntry<*>) = when (entry) {
  is BooleanEntry -> true
  is OptionEntry<*> -> entry.off != null
  else -> false
}

fun isOn(entry: ConfigEntry<*>) = when (entry) {
  is BooleanEntry -> entry.value
  is OptionEntry<*> -> !entry.value.isOff
  else -> false
}

/**
 * Sets a boolean setting, or switches an option between off and on.
 */
fun switchTo(entry: ConfigEntry<*>, on: Boolean) {
  // Entry types other than boolean and option are left unchanged.
  when (entry) {
    is BooleanEntry -> entry.set(on)
    is OptionEntry<*> -> entry.switchTo(on)
    else -> {}
  }
}

/** A What's New item with its [title], [description], the [hits] it links to and an optional [setting] element. */
class WhatsNew(
    val title: String, val description: String, val hits: List<SearchHit>, val autoOpen: Boolean, val alreadyOpened: Boolean,
    val setting: ConfigElement?, val onOpen: () -> Unit,
)
