/*
 * Lets other code read the tab overlay's private visibility flag by casting the overlay to
 * TabListAccessor; each call reads the live field.
 */
package net.selvotec.mod.mixin;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.selvotec.mod.utils.accessors.TabListAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Exposes {@code PlayerTabOverlay}'s {@code visible} flag through {@link TabListAccessor}. */
@Mixin(PlayerTabOverlay.class)
final class PlayerTabOverlayVisibleMixin implements TabListAccessor {

    @Shadow private boolean visible;

    @Override
    public boolean sbo$isVisible() { return visible; }
}
