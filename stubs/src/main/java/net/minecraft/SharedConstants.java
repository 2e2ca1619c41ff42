// Stand-in for Minecraft's shared constants: the running game's version name and data version.
package net.minecraft;

public final class SharedConstants {
    public record DataVersion(int version) {
    }

    public record WorldVersion(String name, DataVersion dataVersion) {
    }

    private static final WorldVersion CURRENT = new WorldVersion("26.1", new DataVersion(4556));

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() { return CURRENT; }
}
