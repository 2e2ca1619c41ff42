package net.selvotec.mod.testmixin

import net.minecraft.client.gui.components.PlayerTabOverlay
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** A watched hook whose target method the game lacks: MixinHealth must report it and the game still start. */
@Mixin(PlayerTabOverlay::class)
abstract class EntityRendererMixin {
    @Inject(method = ["submitNameTag"], at = [At("RETURN")], require = 0)
    private fun `sbo$submitCustomizer`(ci: CallbackInfo) {
    }
}
