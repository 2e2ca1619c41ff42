package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

@Serializable
data class PartyOption(
  val id: String,
  val label: String = id,
  val values: List<OptionValue> = emptyList(),
  val default: String = "",
  val multiple: Boolean = false,
  val affectsStats: Boolean = false,
  val info: String = "",
) {
  // Returns the ids of this option's values named in the comma-separated string, in the option's own order.
  fun picks(value: String?): List<String> =
    (value ?: "").split(",").let { picked -> values.map { it.id }.filter { it in picked } }
}
