package net.selvotec.mod.config

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive

/**
 * A setting holding a list of strings, stored as a JSON array. Non-string
 * array items are skipped when parsing.
 */
class StringsEntry(
  id: String, default: Array<String>, name: String, description: String,
  /** Template used when adding a new entry. */
  val template: String? = null
) : ConfigEntry<Array<String>>(id, default, name, description, null) {
  /**
   * Arrays compare by identity with ==, so equal contents must be checked element by element.
   */
  override fun same(left: Array<String>, right: Array<String>) = left.contentEquals(right)
  override fun toJson(): JsonArray = JsonArray().also { value.forEach(it::add) }
  /**
   * A non-array value gives null rather than an empty list.
   */
  override fun parse(json: JsonElement): Array<String>? =
    (json as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.asString }
      ?.toTypedArray()
}
