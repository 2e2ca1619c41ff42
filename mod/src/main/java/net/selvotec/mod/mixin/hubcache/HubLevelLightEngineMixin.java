/*
 * Forces the game's "light on in column" check to report true for chosen column positions,
 * whatever the real light data says. Callers add and remove positions through the two extension
 * methods. These update a lock-guarded set and a volatile flag that records whether the set holds
 * anything. The injected head of lightOnInColumn reads both and returns true early for a
 * registered column; any other column falls through to the original method.
 */
package net.selvotec.mod.mixin.hubcache;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import net.minecraft.world.level.lighting.LevelLightEngine;
import net.selvotec.mod.utils.hubcache.FakeLightColumnsExt;

import org.jspecify.annotations.NonNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelLightEngine.class)
final class HubLevelLightEngineMixin implements FakeLightColumnsExt {

  /**
   * Each add, remove and contains goes through the synchronized wrapper's single lock.
   */
  @Unique private final LongSet sbo$fakeColumns = LongSets.synchronize(new LongOpenHashSet());
  @Unique private volatile boolean sbo$hasFakeColumns;

  @Override
  public final void sbo_enableFakeColumn(final long columnPos) {
    sbo$fakeColumns.add(columnPos);
    sbo$hasFakeColumns = true;
  }

  @Override
  public final void sbo_disableFakeColumn(final long columnPos) {
    sbo$fakeColumns.remove(columnPos);
    // Recomputed from the set rather than cleared, so removing one of two registered columns
    // leaves the flag true.
    sbo$hasFakeColumns = !sbo$fakeColumns.isEmpty();
  }

  @Inject(method = "lightOnInColumn", at = @At("HEAD"), cancellable = true)
  private void sbo$fakeColumnLightOn(
          final long columnPos, final @NonNull CallbackInfoReturnable<Boolean> cir) {
    // The flag is tested first, so the set's lock is not taken at all while no column is
    // registered.
    if (sbo$hasFakeColumns && sbo$fakeColumns.contains(columnPos)) {
      // Setting the return value cancels the original method; unmatched columns run it unchanged.
      cir.setReturnValue(true);
    }
  }
}
