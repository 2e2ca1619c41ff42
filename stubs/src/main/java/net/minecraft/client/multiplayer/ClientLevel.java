// Stand-in for the client's level: a named world on the server, its entities, its chunks and light,
// and the light updates queued until the next tick.
package net.minecraft.client.multiplayer;

import java.util.ArrayDeque;
import java.util.Queue;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.scores.Scoreboard;
import org.jspecify.annotations.Nullable;

public class ClientLevel extends Level {
    /** Hypixel's servers send the chunks 8 around the player. */
    public static final int SERVER_VIEW_DISTANCE = 8;

    private final String name;
    private final Scoreboard scoreboard = new Scoreboard();
    private final ClientChunkCache chunkSource;
    private final Queue<Runnable> lightUpdateQueue = new ArrayDeque<>();

    public ClientLevel(String name) {
        this.name = name;
        this.chunkSource = new ClientChunkCache(this, SERVER_VIEW_DISTANCE);
    }

    private final java.util.List<net.minecraft.world.entity.player.Player> players = new java.util.ArrayList<>();

    private final java.util.Map<Integer, Entity> entities = new java.util.HashMap<>();

    public String name() { return name; }

    /** The server added an entity: it is kept by its id, and Fabric's entity load event fires. */
    public void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
        ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
    }

    /** The server removed it: Fabric's entity unload event fires. */
    public void removeEntity(int id) {
        Entity entity = entities.remove(id);
        if (entity != null) ClientEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
    }

    public @Nullable Entity getEntity(int id) { return entities.get(id); }

    /** The entities but one whose box meets the area and that the test takes. */
    public java.util.List<Entity> getEntities(@Nullable Entity except, net.minecraft.world.phys.AABB area, java.util.function.Predicate<? super Entity> test) {
        return entities.values().stream().filter(e -> e != except && e.getBoundingBox().intersects(area) && test.test(e)).toList();
    }

    /** The block there, from the chunk the server sent; air where none was sent. */
    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) {
        LevelChunk chunk = chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4, net.minecraft.world.level.chunk.status.ChunkStatus.FULL, false);
        return chunk == null ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    /** The entities a frame draws: all it keeps. */
    public Iterable<Entity> entitiesForRendering() { return entities.values(); }

    /** The other players in the level. */
    public java.util.List<net.minecraft.world.entity.player.Player> players() { return players; }

    public Scoreboard getScoreboard() { return scoreboard; }

    public ClientChunkCache getChunkSource() { return chunkSource; }

    @Override
    public LevelLightEngine getLightEngine() { return chunkSource.getLightEngine(); }

    public void queueLightUpdate(Runnable task) { lightUpdateQueue.add(task); }

    /** Runs the queued light updates (the game does so once a frame). */
    public void pollLightUpdates() {
        for (Runnable task; (task = lightUpdateQueue.poll()) != null; ) task.run();
    }

    public void unload(LevelChunk chunk) {
        chunk.clearAllBlockEntities();
        getLightEngine().setLightEnabled(chunk.getPos(), false);
    }

    /** A chunk is ready to be drawn; nothing is drawn here. */
    public void onChunkLoaded(ChunkPos pos) {
    }

    /** Marks a section and its neighbours for drawing again; nothing is drawn here. */
    public void setSectionDirtyWithNeighbors(int x, int y, int z) {
    }

    @Override
    public String toString() { return "ClientLevel[" + name + "]"; }
}
