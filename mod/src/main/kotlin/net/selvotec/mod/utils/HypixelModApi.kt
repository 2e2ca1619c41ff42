package net.selvotec.mod.utils

import net.hypixel.modapi.HypixelModAPI
import net.hypixel.modapi.packet.ClientboundHelloPacket
import net.hypixel.modapi.packet.ClientboundLocationPacket
import net.hypixel.modapi.packet.ClientboundPartyInfoPacket
import net.hypixel.modapi.packet.ServerboundPartyInfoPacket
import net.selvotec.mod.utils.data.AlphaData
import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.DisconnectEvent

/** What Hypixel's mod API tells: the network joined, the server type and mode, and the party. */
object HypixelModApi {
    private val INSTANCE_MODES = setOf("dungeon", "kuudra")

    private val partyListeners = mutableListOf<(Boolean, String?, List<String>) -> Unit>()
    private var onHypixel = false
    private var serverType: String? = null

    /** On Hypixel's alpha network rather than the public one. */
    var isAlpha = false
        private set

    /** In a dungeon or Kuudra instance. */
    var inInstance = false
        private set

    fun init() {
        val api = HypixelModAPI.getInstance()
        api.createHandler(ClientboundHelloPacket::class.java) { packet ->
            onHypixel = true
            isAlpha = packet.environment != ClientboundHelloPacket.Environment.PRODUCTION
            AlphaData.check()
        }
        api.createHandler(ClientboundLocationPacket::class.java) { packet ->
            serverType = packet.serverType
            inInstance = packet.mode in INSTANCE_MODES
        }
        api.createHandler(ClientboundPartyInfoPacket::class.java) { packet ->
            val members = packet.members.map { it.toString() }
            partyListeners.forEach { it(packet.inParty, packet.leader?.toString(), members) }
        }
    }

    /** Calls listener with (in a party, leader uuid, member uuids) on each party info answer. */
    fun onPartyInfo(listener: (Boolean, String?, List<String>) -> Unit) {
        partyListeners += listener
    }

    fun isOnHypixel(): Boolean = onHypixel

    fun isOnSkyblock(): Boolean = onHypixel && serverType == "SKYBLOCK"

    fun sendPartyInfoPacket() = HypixelModAPI.getInstance().sendPacket(ServerboundPartyInfoPacket())

    internal fun onDisconnect() {
        onHypixel = false
        isAlpha = false
        serverType = null
        inInstance = false
        AlphaData.check()
    }
}

object HypixelModApi_SboEventRegister {
    fun register() {
        SBOEvent.on(DisconnectEvent::class) { HypixelModApi.onDisconnect() }
    }
}
