package net.selvotec.mod.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.selvotec.mod.customizer.SboCustomizer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** Measures a SkyBlockAddons {@code TabLine} by its decorated text when
 * {@link SboCustomizer#decorateSbaTab} returns one; otherwise SBA measures as before. SBA is optional,
 * hence {@code @Pseudo}, {@code require = 0} and {@code remap = false}. */
@Pseudo
@Mixin(targets = "com.fix3dll.skyblockaddons.features.tablist.TabLine", remap = false)
final class SkyblockAddonsTabLineMixin {

    @WrapOperation(method = "getWidth()I", require = 0,
                   at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/Font;width(Ljava/lang/String;)I"))
    private int sbo$measureDecorated(Font font, String text, Operation<Integer> original) {
        // When decorateSbaTab returns null the text is left alone, and SBA's own width call runs
        // unchanged.
        Component decorated = SboCustomizer.INSTANCE.decorateSbaTab(text);
        // Measuring the decorated Component keeps the width in step with the added text rather
        // than with the plain string.
        return decorated != null ? font.width(decorated) : original.call(font, text);
    }
}
