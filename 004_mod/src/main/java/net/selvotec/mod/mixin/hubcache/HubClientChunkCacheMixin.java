/*
 * Gives the client chunk cache a ChunkSquare that follows the real storage's centre and range. It
 * routes chunk lifecycle through the FakeChunkManager that HubChunkCache returns for this cache.
 * Before a drop, a view move or a resize, real chunks are passed to saveRealChunk, and after those
 * calls substitutePending runs. getChunk falls back to a fake chunk when the real storage misses,
 * and a chunk arriving by packet unloads the fake at its position first. Every hook does nothing
 * without a manager, except the square, which is updated on every construction, move and resize.
 */
package net.selvotec.mod.mixin.hubcache;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.selvotec.mod.utils.hubcache.ChunkSquare;
import net.selvotec.mod.utils.hubcache.ChunkStorageExt;
import net.selvotec.mod.utils.hubcache.FakeChunkManager;
import net.selvotec.mod.utils.hubcache.HubChunkCache;

import org.jspecify.annotations.NonNull;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Serves cached fake chunks where the client has no real chunk, and hands real chunks to the
// fake chunk manager as they leave the client's chunk storage.
@Mixin(ClientChunkCache.class)
final class HubClientChunkCacheMixin implements ChunkStorageExt {
    /**
     * Vanilla's placeholder for missing chunks; getChunk compares it by identity below.
     */
    @Shadow
    @Final
    private LevelChunk emptyChunk;

    /**
     * Shadow of vanilla's static range calculation; calls bind to the vanilla method, so this body
     * is not run.
     */
    @Shadow
    private static int calculateStorageRange(int loadDistance) {
        throw new AssertionError();
    }

    /**
     * Handed to other code through ChunkStorageExt's sbo_getStorageSquare.
     */
    @Unique
    private final ChunkSquare sbo$storage = new ChunkSquare();

    @Override
    public @NonNull ChunkSquare sbo_getStorageSquare() {
        return this.sbo$storage;
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void sbo$initStorage(@NonNull ClientLevel level, int loadDistance, @NonNull CallbackInfo ci) {
        // Starts centred on chunk 0,0 with the range vanilla computes for the initial load
        // distance; no save callback is passed at construction.
        this.sbo$storage.update(0, 0, calculateStorageRange(loadDistance), null);
    }

    @Inject(method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/LevelChunk;", at = @At("RETURN"), cancellable = true)
    private void sbo$getFakeChunk(int x, int z, @NonNull ChunkStatus requiredStatus, boolean load, @NonNull CallbackInfoReturnable<LevelChunk> cir) {
        // Only fill in chunks the real storage missed (null, or the empty chunk when requested).
        if (cir.getReturnValue() != (load ? this.emptyChunk : null)) return;

        FakeChunkManager manager = HubChunkCache.managerFor((ClientChunkCache) (Object) this);
        if (manager == null) return;

        LevelChunk fake = manager.getChunk(x, z);
        // When the manager has no fake chunk there, vanilla's miss result stays in place.
        if (fake != null) cir.setReturnValue(fake);
    }

    // Drops the fake chunk before a real one takes its slot.
    @Inject(
        method = "replaceWithPacketData",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientChunkCache$Storage;getIndex(II)I")
    )
    private void sbo$beforeRealChunk(int x, int z, FriendlyByteBuf buf, Map<Heightmap.Types, long[]> heightmaps, Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities, @NonNull CallbackInfoReturnable<LevelChunk> cir) {
        // Runs at the getIndex call in replaceWithPacketData, before vanilla stores the arriving
        // chunk, so the fake chunk at x, z is unloaded first.
        FakeChunkManager manager = HubChunkCache.managerFor((ClientChunkCache) (Object) this);
        if (manager != null) manager.unload(x, z, true);
    }

    // Suppresses the out-of-range chunk warning for chunks the hub cache hides.
    @WrapOperation(
        method = {"replaceWithPacketData", "replaceBiomes"},
        at = @At(value = "INVOKE", target = "Lorg/slf4j/Logger;warn(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)V", remap = false)
    )
    private void sbo$skipHiddenChunkWarning(@NonNull Logger logger, @NonNull String format, @NonNull Object x, @NonNull Object z, @NonNull Operation<Void> original) {
        // The warn call's two object arguments are cast to int, so they must be Integer chunk
        // coordinates. Positions the hub cache does not hide still log the normal warning.
        if (HubChunkCache.hidesChunk((int) x, (int) z)) return;
        original.call(logger, format, x, z);
    }

    @Inject(method = "drop", at = @At("HEAD"))
    private void sbo$saveDroppedChunk(@NonNull ChunkPos pos, @NonNull CallbackInfo ci) {
        FakeChunkManager manager = HubChunkCache.managerFor((ClientChunkCache) (Object) this);
        // At HEAD vanilla still holds the chunk, so it can be saved before drop removes it.
        if (manager != null) manager.saveRealChunk(pos.x(), pos.z());
    }

    @Inject(method = "updateViewCenter", at = @At("HEAD"))
    private void sbo$saveChunksBeforeMove(int x, int z, @NonNull CallbackInfo ci) {
        FakeChunkManager manager = HubChunkCache.managerFor((ClientChunkCache) (Object) this);
        // Runs before vanilla moves its centre, so saveRealChunk sees chunks while they are still
        // loaded. Without a manager the square still moves, but nothing is saved.
        this.sbo$storage.updateCenter(x, z, manager == null ? null : manager::saveRealChunk);
    }

    @Inject(method = "updateViewRadius", at = @At("HEAD"))
    private void sbo$saveChunksBeforeResize(int loadDistance, @NonNull CallbackInfo ci) {
        FakeChunkManager manager = HubChunkCache.managerFor((ClientChunkCache) (Object) this);
        // The same as the centre move, using the range vanilla computes for the new load distance.
        this.sbo$storage.updateRadius(calculateStorageRange(loadDistance), manager == null ? null : manager::saveRealChunk);
    }

    @Inject(method = {"drop", "updateViewCenter", "updateViewRadius"}, at = @At("RETURN"))
    private void sbo$fakeUnloadedChunks(@NonNull CallbackInfo ci) {
        FakeChunkManager manager = HubChunkCache.managerFor((ClientChunkCache) (Object) this);
        if (manager != null) manager.substitutePending();
    }

    @Inject(method = "updateViewRadius", at = @At(value = "FIELD", target = "Lnet/minecraft/client/multiplayer/ClientChunkCache;storage:Lnet/minecraft/client/multiplayer/ClientChunkCache$Storage;", opcode = Opcodes.PUTFIELD, shift = At.Shift.AFTER))
    private void sbo$remarkFakeChunks(int loadDistance, @NonNull CallbackInfo ci) {
        FakeChunkManager manager = HubChunkCache.managerFor((ClientChunkCache) (Object) this);
        if (manager != null) manager.remarkAllLoaded();
    }

    @Inject(method = "gatherStats", at = @At("RETURN"), cancellable = true)
    private void sbo$debugStats(@NonNull CallbackInfoReturnable<String> cir) {
        // Only caches with a manager change the stats: the result becomes vanilla's text, a space,
        // then HubChunkCache.debugString().
        if (HubChunkCache.managerFor((ClientChunkCache) (Object) this) != null) {
            cir.setReturnValue(cir.getReturnValue() + " " + HubChunkCache.debugString());
        }
    }
}
