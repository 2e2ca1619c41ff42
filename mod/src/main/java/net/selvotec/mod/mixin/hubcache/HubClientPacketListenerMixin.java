/*
 * Lets the Hub cache defer the removal of fake-chunk light and merge it into the next real chunk's
 * light update. At most one removal is held at a time. A held removal runs when a newer one
 * replaces it, on an explicit flush, or bundled into the light task of the next chunk packet. This
 * mixin also asks Sodium to refresh a chunk position after vanilla forgets that chunk.
 */
package net.selvotec.mod.mixin.hubcache;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.world.level.ChunkPos;
import net.selvotec.mod.utils.hubcache.FakeChunkManager;
import net.selvotec.mod.utils.hubcache.FakeLightQueueExt;
import net.selvotec.mod.utils.hubcache.HubChunkCache;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ClientPacketListener.class, priority = 1100)
final class HubClientPacketListenerMixin implements FakeLightQueueExt {

    @Shadow private ClientLevel level;

    @Unique private @Nullable Runnable sbo$pendingFakeLightRemoval;

    @Override
    public void sbo_queueFakeLightRemoval(final @NonNull Runnable removal) {
        // Runs a still pending removal right away before queueing the new one.
        if (this.sbo$pendingFakeLightRemoval != null) this.sbo$pendingFakeLightRemoval.run();
        this.sbo$pendingFakeLightRemoval = removal;
    }

    @Override
    public void sbo_flushFakeLightRemoval() {
        final Runnable removal = this.sbo$pendingFakeLightRemoval;
        // Clearing the field before running means that a removal which queues another one does not
        // run itself a second time.
        this.sbo$pendingFakeLightRemoval = null;
        if (removal != null) removal.run();
    }

    @ModifyArg(
            method = "handleLevelChunkWithLight",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;queueLightUpdate(Ljava/lang/Runnable;)V")
    )
    private @NonNull Runnable sbo$removeFakeLightWithRealLight(final @NonNull Runnable realLight) {
        final Runnable removal = this.sbo$pendingFakeLightRemoval;
        // When nothing is pending, the real light task passes through untouched.
        if (removal == null) return realLight;
        this.sbo$pendingFakeLightRemoval = null;

        // The removal runs first, in the same queued task as the real light, and the cleared field
        // ensures it is used only once. For example, pending R with light L gives a task that runs
        // R then L, and the next packet's light passes through unchanged.
        return () -> {
            removal.run();
            realLight.run();
        };
    }

    @Inject(method = "handleForgetLevelChunk", at = @At("RETURN"))
    private void sbo$keepFakeChunkInSodium(
            final @NonNull ClientboundForgetLevelChunkPacket packet,
            final @NonNull CallbackInfo ci
    ) {
        // Mirrors the level unload hook. At RETURN, after vanilla handles the forget packet,
        // Sodium is refreshed at the packet's position if Sodium is loaded and a manager exists.
        if (!HubChunkCache.sodiumLoaded) return;
        final FakeChunkManager manager = HubChunkCache.managerFor(this.level.getChunkSource());
        if (manager == null) return;
        final ChunkPos chunkPos = packet.pos();
        manager.refreshSodium(chunkPos.x(), chunkPos.z());
    }
}
