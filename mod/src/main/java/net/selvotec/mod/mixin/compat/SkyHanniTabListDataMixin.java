package net.selvotec.mod.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.selvotec.mod.customizer.SboCustomizer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/** Runs SkyHanni's {@code TabListData.readTabList} through {@link SboCustomizer#undecoratedTab}.
 * SkyHanni is optional, hence {@code @Pseudo}, {@code require = 0} and {@code remap = false}. */
@Pseudo
@Mixin(targets = "at.hannibal2.skyhanni.utils.TabListData", remap = false)
final class SkyHanniTabListDataMixin {

    /**
     * Wraps the whole method; require = 0 lets loading go on when no method matches.
     * original::call is passed uncalled, so the read happens inside undecoratedTab.
     */
    @WrapMethod(method = "readTabList()Ljava/util/List;", require = 0)
    private List<Component> sbo$readUndecorated(Operation<List<Component>> original) {
        return SboCustomizer.INSTANCE.undecoratedTab(original::call);
    }
}
