// Stand-in for Hypixel's hello packet, sent when the player joins Hypixel: which network it is.
package net.hypixel.modapi.packet;

public record ClientboundHelloPacket(Environment environment) {
    public enum Environment { PRODUCTION, BETA, TEST }
}
