// Stand-in for Minecraft's signed-in account: its name and profile uuid.
package net.minecraft.client;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class User {
    private final String name;
    private final UUID profileId;

    public User(String name, UUID profileId) {
        this.name = name;
        this.profileId = profileId;
    }

    /** An offline account: its uuid comes from the name, as the game makes it. */
    public static User offline(String name) {
        return new User(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public String getName() { return name; }
    public UUID getProfileId() { return profileId; }
}
