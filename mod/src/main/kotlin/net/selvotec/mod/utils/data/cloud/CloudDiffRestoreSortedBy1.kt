/*
 * Orders JSON elements ascending by the number CloudDiff reads from "year".
 */
package net.selvotec.mod.utils.data.cloud

import com.google.gson.JsonElement
import com.google.gson.JsonObject

private class CloudDiffRestoreSortedBy1 : Comparator<JsonElement> {
  /**
   * Non-objects and null results count as 0.0, sorting before any positive year.
   */
  override fun compare(a: JsonElement, b: JsonElement): Int = compareValues((a as? JsonObject)?.let { CloudDiff.number(it, "year") } ?: 0.0, (b as? JsonObject)?.let { CloudDiff.number(it, "year") } ?: 0.0)
}
