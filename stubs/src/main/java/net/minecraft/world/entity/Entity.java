// Stand-in for Minecraft's entity: a level, a network id, a position, a box (0.6 wide, 1.8 high), a name, a uuid, whether it is alive,
// the ticks it lived, and its glow (none, in white).
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class Entity {
    private static int nextId;
    private final int id = ++nextId;
    private boolean alive = true;
    private final Level level;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = new Vec3(0, 0, 0);
    private @Nullable Component customName;
    private float yRot;
    /** The height of its box: a standing mob's. */
    private final float bbHeight = 1.8F;

    public Entity(Level level) {
        this.level = level;
    }

    private boolean invisible;

    public Level level() { return level; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public int getId() { return id; }
    public boolean isAlive() { return alive; }
    /** The ticks it has lived. */
    public int tickCount;
    public AABB getBoundingBox() { return new AABB(getX() - 0.3, getY(), getZ() - 0.3, getX() + 0.3, getY() + bbHeight, getZ() + 0.3); }
    /** How far beyond its box a click still hits it. */
    public double getPickRadius() { return 0; }
    /** Whether clicks can hit it. */
    public boolean isPickable() { return false; }
    /** It dies (the server tells its death before it is removed). */
    public void kill() { alive = false; }
    public double distanceToSqr(Entity other) {
        double dx = getX() - other.getX(), dy = getY() - other.getY(), dz = getZ() - other.getZ();
        return dx * dx + dy * dy + dz * dz;
    }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Vec3 position() { return position; }
    /** Where a frame draws it; entities here only move between ticks, so where it is. */
    public Vec3 getPosition(float partialTick) { return position; }
    public float getBbHeight() { return bbHeight; }
    public EntityAttachments getAttachments() { return new EntityAttachments(bbHeight); }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public float getYRot() { return yRot; }
    public int getBlockX() { return (int) Math.floor(position.x); }
    public int getBlockZ() { return (int) Math.floor(position.z); }
    public ChunkPos chunkPosition() { return new ChunkPos(getBlockX() >> 4, getBlockZ() >> 4); }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public @Nullable Component getCustomName() { return customName; }
    public void setCustomName(@Nullable Component name) { customName = name; }
    /** Whether it is drawn with a glowing outline: not unless a mod makes it. */
    public boolean isCurrentlyGlowing() { return false; }
    /** The colour of its outline (0xRRGGBB): its team's, white without one. */
    public int getTeamColor() { return 0xFFFFFF; }
    public Component getName() { return customName != null ? customName : Component.literal(getClass().getSimpleName()); }
}
