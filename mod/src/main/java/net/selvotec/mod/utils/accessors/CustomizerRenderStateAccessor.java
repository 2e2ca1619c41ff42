package net.selvotec.mod.utils.accessors;

import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

/** The customizer's extra nametag line and name size on a player's render state (AvatarRenderStateMixin). */
public interface CustomizerRenderStateAccessor {
    @Nullable Component sbo$getCustomizerLine();

    void sbo$setCustomizerLine(@Nullable Component line);

    float sbo$getNameSize();

    void sbo$setNameSize(float size);
}
