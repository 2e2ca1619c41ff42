/*
 * Reads the SBO key from DataManager's sboData and registers the sbokey command, which checks,
 * stores and saves a new key, then tells CloudSync.
 */
package net.selvotec.mod.utils

import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.cloud.CloudSync
import net.selvotec.mod.utils.events.Register

/** The player's SBO key for the backend, kept in SboData; "" when unset. `/sbokey <key>` sets it. */
object SboKey {
    fun get(): String = DataManager.sboData.sboKey

    fun init() {
        Register.command("sbokey") { args ->
            val key = args.joinToString(" ").trim()
            // The args are joined with spaces first, so a key typed in two pieces, like "sbo abc",
            // holds a space and is rejected.
            if (!key.startsWith("sbo") || key.any { it.isWhitespace() }) {
                return@command Chat.chat("§6[SBO] §cThat is not an SBO key: use /sbokey <key>, your key starts with \"sbo\".")
            }
            DataManager.sboData.sboKey = key
            DataManager.sboData.save()
            Chat.chat("§6[SBO] §aYour SBO key is set.")
            CloudSync.onSboKeySet()
        }
    }
}
