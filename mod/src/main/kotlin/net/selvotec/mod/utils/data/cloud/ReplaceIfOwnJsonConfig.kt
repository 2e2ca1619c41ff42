/*
 * Supplies a Json builder block that sets only ignoreUnknownKeys from the constructor flag.
 */
package net.selvotec.mod.utils.data.cloud

import kotlinx.serialization.json.JsonBuilder

class ReplaceIfOwnJsonConfig(private val ignoreUnknownKeys: Boolean) : (JsonBuilder) -> Unit {
    override fun invoke(config: JsonBuilder) {
        config.ignoreUnknownKeys = ignoreUnknownKeys
    }
}
