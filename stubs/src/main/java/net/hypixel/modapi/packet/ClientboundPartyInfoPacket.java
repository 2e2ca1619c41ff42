// Stand-in for Hypixel's party info answer: whether the player is in a party, its leader and members.
package net.hypixel.modapi.packet;

import java.util.List;
import java.util.UUID;

public record ClientboundPartyInfoPacket(boolean inParty, UUID leader, List<UUID> members) {
}
