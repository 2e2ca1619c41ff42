/*
 * Wraps the static preview extraction so that the customizer's shared menu-model flag reads true
 * while it runs; the nametag hooks check this flag to skip their decorations.
 */
package net.selvotec.mod.mixin.customizer;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.selvotec.mod.customizer.SboCustomizer;

import org.spongepowered.asm.mixin.Mixin;

/** Marks the inventory preview's entity extraction as a menu model, so it gets no customizer
 * decorations; the previous flag is restored afterwards. */
@Mixin(InventoryScreen.class)
final class InventoryScreenMixin {

    @WrapMethod(method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;)"
                                       + "Lnet/minecraft/client/renderer/entity/state/EntityRenderState;",
                require = 0)
    private static EntityRenderState sbo$markMenuModel(LivingEntity entity,
                                                       Operation<EntityRenderState> original) {
        // The old value is kept instead of simply resetting to false, so a nested call leaves an
        // enclosing true in place.
        boolean outer = SboCustomizer.INSTANCE.getMenuModel();
        SboCustomizer.INSTANCE.setMenuModel(true);
        try {
            return original.call(entity);
        } finally {
            // The finally block restores the flag even if extraction throws, otherwise every later
            // render would be treated as a menu model.
            SboCustomizer.INSTANCE.setMenuModel(outer);
        }
    }
}
