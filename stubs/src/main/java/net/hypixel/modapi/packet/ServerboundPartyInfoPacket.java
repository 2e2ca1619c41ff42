// Stand-in for Hypixel's party info request.
package net.hypixel.modapi.packet;

public record ServerboundPartyInfoPacket() {
}
