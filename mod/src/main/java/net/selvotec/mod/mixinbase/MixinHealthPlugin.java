package net.selvotec.mod.mixinbase;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** The config plugin of sbo.mixins.json: after each mixin is applied, {@link MixinHealth} checks its watched hooks. */
public final class MixinHealthPlugin implements IMixinConfigPlugin {
    /** The package of the config this plugin serves. */
    private String mixinPackage = "";

    @Override public void onLoad(String mixinPackage) { this.mixinPackage = mixinPackage; }
    @Override public String getRefMapperConfig() { return null; }
    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) { return true; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) { }
    /** The mixins on other mods' classes (@Pseudo), by the class they target: each joins only when its mod is there
     *  and the config's package holds it. */
    private static final Map<String, String> COMPAT = Map.of(
            "compat.SkyHanniTabListDataMixin", "at.hannibal2.skyhanni.utils.TabListData",
            "compat.SkyblockAddonsTabLineMixin", "com.fix3dll.skyblockaddons.features.tablist.TabLine",
            "compat.SkyblockAddonsTabListParserMixin", "com.fix3dll.skyblockaddons.features.tablist.TabListParser",
            "compat.SkysoftBetterTabRowMixin", "com.skysoft.features.misc.bettertab.BetterTabRow");

    @Override
    public List<String> getMixins() {
        ClassLoader loader = MixinHealthPlugin.class.getClassLoader();
        return COMPAT.entrySet().stream().filter(e -> loader.getResource(e.getValue().replace('.', '/') + ".class") != null
                        && loader.getResource((mixinPackage + "." + e.getKey()).replace('.', '/') + ".class") != null)
                .map(Map.Entry::getKey).sorted().toList();
    }
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) { }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        MixinHealth.check(targetClassName, targetClass, mixinClassName);
    }
}
