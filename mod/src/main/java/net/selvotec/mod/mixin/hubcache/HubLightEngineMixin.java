/*
 * Gives every LightEngine instance its own map from packed section positions to stored DataLayers.
 * The hub cache fills and empties the map through the two FakeLightExt methods. getDataLayerData
 * checks the map first: when it finds a layer, that layer is returned and the engine's own lookup
 * is skipped. Sections without an entry fall through to the game's code.
 */
package net.selvotec.mod.mixin.hubcache;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LightEngine;
import net.selvotec.mod.utils.hubcache.FakeLightExt;

import org.jspecify.annotations.NonNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Serves the stored light of fake chunks: each layer engine (block, sky) answers a fake section with
 * the DataLayer the Hub cache gave it.
 */
@Mixin(LightEngine.class)
final class HubLightEngineMixin implements FakeLightExt {

  /**
   * Keys are SectionPos.asLong values, so the lookup must pack positions the same way.
   * Long2ObjectMaps.synchronize makes each put, remove and get lock the map.
   */
  @Unique private final Long2ObjectMap<DataLayer> sbo$fakeLight = Long2ObjectMaps.synchronize(new Long2ObjectOpenHashMap<>());

  @Override
  public final void sbo_addFakeLight(final long sectionPos, final @NonNull DataLayer layer) {
    sbo$fakeLight.put(sectionPos, layer);
  }

  @Override
  public final void sbo_removeFakeLight(final long sectionPos) {
    sbo$fakeLight.remove(sectionPos);
  }

  @Inject(method = "getDataLayerData", at = @At("HEAD"), cancellable = true)
  private void sbo$fakeLightData(final @NonNull SectionPos pos, final @NonNull CallbackInfoReturnable<DataLayer> cir) {
    final DataLayer fake = sbo$fakeLight.get(pos.asLong());
    if (fake != null) cir.setReturnValue(fake);
  }
}
