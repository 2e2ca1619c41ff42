package net.selvotec.mod.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.selvotec.mod.customizer.SboCustomizer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/** Runs SkyBlockAddons' {@code TabListParser.parse} through {@link SboCustomizer#undecoratedTab}.
 * SBA is optional, hence {@code @Pseudo}, {@code require = 0} and {@code remap = false}. */
@Pseudo
@Mixin(targets = "com.fix3dll.skyblockaddons.features.tablist.TabListParser", remap = false)
final class SkyblockAddonsTabListParserMixin {

    /**
     * The handler is static because parse is static. The whole parse runs inside undecoratedTab,
     * and any result is dropped because parse returns void.
     */
    @WrapMethod(method = "parse()V", require = 0)
    private static void sbo$parseUndecorated(Operation<Void> original) {
        SboCustomizer.INSTANCE.undecoratedTab(original::call);
    }
}
