/*
 * Lets ClientChunkCache serve missing chunks from the Hub cache's fake chunks, and saves real
 * chunks before they leave the cache. Each cache keeps a ChunkSquare that follows vanilla's centre
 * and radius, and other code reaches it through ChunkStorageExt. Every hook looks up this cache's
 * FakeChunkManager through HubChunkCache and leaves fake chunks alone when there is none. On moves
 * and resizes the order is: save real chunks at HEAD, let vanilla rebuild its storage, re-mark
 * loaded fakes, then substitute pending fakes at RETURN.
 */
package net.selvotec.mod.mixin.hubcache;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.selvotec.mod.utils.hubcache.ChunkSquare;
import net.selvotec.mod.utils.hubcache.ChunkStorageExt;
import net.selvotec.mod.utils.hubcache.FakeChunkManager;
import net.selvotec.mod.utils.hubcache.HubChunkCache;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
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

@Mixin(ClientChunkCache.class)
final class HubClientChunkCacheMixin implements ChunkStorageExt {

    @Shadow @Final private LevelChunk emptyChunk;

    /**
     * Stub for the target's static method. Mixin binds calls to the real calculateStorageRange, so
     * this body never runs.
     */
    @Shadow private static int calculateStorageRange(final int renderDistance) {
        throw new AssertionError();
    }

    @Unique
    private final ChunkSquare sbo$storage = new ChunkSquare();

    @Override
    public @NonNull ChunkSquare sbo_getStorageSquare() {
        return this.sbo$storage;
    }

    @Unique
    private @Nullable FakeChunkManager sbo$manager() {
        return HubChunkCache.managerFor((ClientChunkCache) (Object) this);
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void sbo$initStorage(final @NonNull ClientLevel clientWorld, final int viewDistance, final @NonNull CallbackInfo ci) {
        // Starts the square at centre 0,0 with the range derived from the view distance. The null
        // callback means nothing is saved during setup.
        this.sbo$storage.update(0, 0, calculateStorageRange(viewDistance), null);
    }

    @Inject(
            method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/LevelChunk;",
            at = @At("RETURN"),
            cancellable = true
    )
    private void sbo$getFakeChunk(
            final int x,
            final int z,
            final @NonNull ChunkStatus requiredStatus,
            final boolean load,
            final @NonNull CallbackInfoReturnable<LevelChunk> cir
    ) {
        // The comparison treats emptyChunk (when load is true) or null (when load is false) as a
        // miss, and any other result passes through. For example, with load false and a null
        // result, the manager's chunk at x,z is returned if it has one.
        if (cir.getReturnValue() != (load ? this.emptyChunk : null)) return;
        final FakeChunkManager manager = this.sbo$manager();
        if (manager == null) return;
        final LevelChunk fake = manager.getChunk(x, z);
        if (fake != null) cir.setReturnValue(fake);
    }

    /**
     * Unloads the fake chunk at this position before the real chunk from the packet is stored.
     */
    @Inject(
            method = "replaceWithPacketData",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientChunkCache$Storage;getIndex(II)I")
    )
    private void sbo$beforeRealChunk(
            final int x,
            final int z,
            final ClientboundLevelChunkPacketData chunkData,
            final @NonNull CallbackInfoReturnable<LevelChunk> cir
    ) {
        // With no ordinal set, Mixin applies this before every matching getIndex call in the
        // method.
        final FakeChunkManager manager = this.sbo$manager();
        if (manager != null) manager.unload(x, z, true);
    }

    // Skips the out-of-range warning for chunks that the Hub cache hides.
    @WrapOperation(
            method = {"replaceWithPacketData", "replaceBiomes"},
            at = @At(value = "INVOKE", target = "Lorg/slf4j/Logger;warn(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)V", remap = false)
    )
    private void sbo$skipHiddenChunkWarning(
            final @NonNull Logger logger,
            final @NonNull String message,
            final @NonNull Object x,
            final @NonNull Object z,
            final @NonNull Operation<Void> original
    ) {
        // The casts require both logged arguments to be Integers, and coordinates that are not
        // hidden log as before. remap is false because the Logger call is an slf4j method, not a
        // Minecraft one.
        if (!HubChunkCache.hidesChunk((int) x, (int) z)) original.call(logger, message, x, z);
    }

    @Inject(method = "drop", at = @At("HEAD"))
    private void sbo$saveDroppedChunk(final @NonNull ChunkPos chunkPos, final @NonNull CallbackInfo ci) {
        final FakeChunkManager manager = this.sbo$manager();
        // At HEAD vanilla has not yet dropped the chunk, so the manager can still save it.
        if (manager != null) manager.saveRealChunk(chunkPos.x(), chunkPos.z());
    }

    @Inject(method = "updateViewCenter", at = @At("HEAD"))
    private void sbo$saveChunksBeforeMove(final int centreX, final int centreZ, final @NonNull CallbackInfo ci) {
        final FakeChunkManager manager = this.sbo$manager();
        // The square moves even when there is no manager, which keeps it aligned with vanilla's
        // centre; only the saving callback is left out.
        this.sbo$storage.updateCenter(centreX, centreZ, manager == null ? null : manager::saveRealChunk);
    }

    @Inject(method = "updateViewRadius", at = @At("HEAD"))
    private void sbo$saveChunksBeforeResize(final int viewDistance, final @NonNull CallbackInfo ci) {
        final FakeChunkManager manager = this.sbo$manager();
        // Resizes the square to the same range vanilla computes, and passes saveRealChunk as the
        // callback only when a manager exists.
        this.sbo$storage.updateRadius(
                calculateStorageRange(viewDistance),
                manager == null ? null : manager::saveRealChunk
        );
    }

    /**
     * This handler is shared by three methods with different parameters, so it takes only the
     * CallbackInfo. At RETURN vanilla has finished, and the pending fakes are filled in.
     */
    @Inject(method = {"drop", "updateViewCenter", "updateViewRadius"}, at = @At("RETURN"))
    private void sbo$fakeUnloadedChunks(final @NonNull CallbackInfo ci) {
        final FakeChunkManager manager = this.sbo$manager();
        if (manager != null) manager.substitutePending();
    }

    /**
     * Runs right after updateViewRadius assigns its new storage field and before the RETURN hook,
     * so remarkAllLoaded runs once the new storage is in place.
     */
    @Inject(
            method = "updateViewRadius",
            at = @At(value = "FIELD", target = "Lnet/minecraft/client/multiplayer/ClientChunkCache;storage:Lnet/minecraft/client/multiplayer/ClientChunkCache$Storage;", opcode = Opcodes.PUTFIELD, shift = At.Shift.AFTER)
    )
    private void sbo$remarkFakeChunks(final int viewDistance, final @NonNull CallbackInfo ci) {
        final FakeChunkManager manager = this.sbo$manager();
        if (manager != null) manager.remarkAllLoaded();
    }

    @Inject(method = "gatherStats", at = @At("RETURN"), cancellable = true)
    private void sbo$debugStats(final @NonNull CallbackInfoReturnable<String> cir) {
        // The Hub cache stats are appended to the debug text only for caches that have a manager.
        if (this.sbo$manager() != null) cir.setReturnValue(cir.getReturnValue() + " " + HubChunkCache.debugString());
    }
}
