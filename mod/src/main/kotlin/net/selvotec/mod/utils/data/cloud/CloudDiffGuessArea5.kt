/*
 * Exposes CloudDiff.trackerCount as a one-argument function over JsonObject inputs, returning a
 * Double.
 */
package net.selvotec.mod.utils.data.cloud

import com.google.gson.JsonObject

private class CloudDiffGuessArea5(private val receiver: CloudDiff) : Function1<JsonObject, Double> {
  override fun invoke(p0: JsonObject): Double = receiver.trackerCount(p0)
}
