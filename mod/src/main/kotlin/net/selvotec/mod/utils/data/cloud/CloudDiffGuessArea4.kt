/*
 * Adapts a CloudDiff into a function mapping each JsonObject to its trackerCount value.
 */
package net.selvotec.mod.utils.data.cloud

import com.google.gson.JsonObject

private class CloudDiffGuessArea4(private val receiver: CloudDiff) : Function1<JsonObject, Double> {
  override fun invoke(p0: JsonObject): Double = receiver.trackerCount(p0)
}
