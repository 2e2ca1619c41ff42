/*
 * Configures a JsonBuilder by copying the stored ignoreUnknownKeys flag onto it, for use as a Json
 * builder block.
 */
package net.selvotec.mod.utils.data.cloud

import kotlinx.serialization.json.JsonBuilder

class CloudSyncOnSboKeySetInlinedToJsonClosure1x1(val ignoreUnknownKeys: Boolean) : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = this.ignoreUnknownKeys
    }
}
