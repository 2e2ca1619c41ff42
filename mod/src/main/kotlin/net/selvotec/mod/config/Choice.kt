package net.selvotec.mod.config

/** One choice of a [ChoiceEntry]: the stored [id] and what the settings show. */
data class Choice(val id: String, val label: String, val description: String = "")

class ChoiceBuilder internal constructor(id: String) : TypeBuilder(id) {
    /** The choices, asked for each time they are shown, so they can change. */
    var options: () -> List<Choice> = { emptyList() }
}
