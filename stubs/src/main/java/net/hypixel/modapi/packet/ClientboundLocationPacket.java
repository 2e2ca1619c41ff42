// Stand-in for Hypixel's location packet, sent on each server change: server, its type and mode.
package net.hypixel.modapi.packet;

public record ClientboundLocationPacket(String serverName, String serverType, String mode) {
}
