/*
 * Targets ClientChunkCache's nested Storage class by its internal name, since the class is named
 * as a string.
 */
package net.selvotec.mod.mixin.hubcache;

import net.selvotec.mod.utils.hubcache.HubChunkCache;

import org.jspecify.annotations.NonNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Treats chunks hidden by the Hub cache as outside the storage range.
 */
@Mixin(targets = "net/minecraft/client/multiplayer/ClientChunkCache$Storage")
final class HubClientChunkCacheStorageMixin {

    @Inject(method = "inRange", at = @At("HEAD"), cancellable = true)
    private void sbo$filterHubChunk(
            final int chunkX,
            final int chunkZ,
            final @NonNull CallbackInfoReturnable<Boolean> cir
    ) {
        // Only hidden chunks are forced out of range by returning false and cancelling; every
        // other position falls through to the vanilla range test.
        if (HubChunkCache.hidesChunk(chunkX, chunkZ)) cir.setReturnValue(false);
    }
}
