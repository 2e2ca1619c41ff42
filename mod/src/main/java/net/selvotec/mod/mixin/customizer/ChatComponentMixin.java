package net.selvotec.mod.mixin.customizer;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.selvotec.mod.customizer.SboCustomizer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Chat customizer: each message added to the chat gets its sender's and mentioned names' looks. */
@Mixin(ChatComponent.class)
final class ChatComponentMixin {
    @ModifyVariable(method = "addMessage(Lnet/minecraft/network/chat/Component;)V", at = @At("HEAD"), argsOnly = true, require = 0)
    private Component sbo$decorateChat(Component message) {
        return SboCustomizer.INSTANCE.decorateChat(message);
    }
}
