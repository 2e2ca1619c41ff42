/*
 * Wraps a CloudDiff as a function returning its trackerCount for any given JsonObject.
 */
package net.selvotec.mod.utils.data.cloud

import com.google.gson.JsonObject

private class CloudDiffGuessArea1(private val receiver: CloudDiff) : Function1<JsonObject, Double> {
  override fun invoke(p0: JsonObject): Double = receiver.trackerCount(p0)
}
