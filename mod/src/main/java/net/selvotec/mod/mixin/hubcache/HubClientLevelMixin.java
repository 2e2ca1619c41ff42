/*
 * When Sodium is loaded, asks the Hub cache's FakeChunkManager to refresh Sodium at the position
 * of each chunk the client level unloads.
 */
package net.selvotec.mod.mixin.hubcache;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.selvotec.mod.utils.hubcache.FakeChunkManager;
import net.selvotec.mod.utils.hubcache.HubChunkCache;

import org.jspecify.annotations.NonNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ClientLevel.class, priority = 1100)
final class HubClientLevelMixin {

    @Inject(method = "unload", at = @At("HEAD"))
    private void sbo$keepFakeChunkInSodium(final @NonNull LevelChunk chunk, final @NonNull CallbackInfo ci) {
        // Runs at HEAD, before vanilla unloads the chunk. It returns early if Sodium is not loaded
        // or if this level's chunk source has no manager.
        if (!HubChunkCache.sodiumLoaded) return;
        final FakeChunkManager manager = HubChunkCache.managerFor(((ClientLevel) (Object) this).getChunkSource());
        if (manager == null) return;
        final ChunkPos chunkPos = chunk.getPos();
        manager.refreshSodium(chunkPos.x(), chunkPos.z());
    }
}
