package net.selvotec.mod.mixin.customizer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;
import net.selvotec.mod.customizer.SboCustomizer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Names everywhere: known names in any drawn text (menus, scoreboard, signs) get their looks, when the setting is on. */
@Mixin(GuiGraphicsExtractor.class)
final class GuiGraphicsExtractorMixin {
    @ModifyVariable(method = "text(Lnet/minecraft/client/gui/Font;Lnet/minecraft/util/FormattedCharSequence;IIIZ)V",
                    at = @At("HEAD"), argsOnly = true, require = 0)
    private FormattedCharSequence sbo$replaceEverywhere(FormattedCharSequence text) {
        FormattedCharSequence decorated = SboCustomizer.INSTANCE.replaceEverywhere(text);
        return decorated != null ? decorated : text;
    }
}
