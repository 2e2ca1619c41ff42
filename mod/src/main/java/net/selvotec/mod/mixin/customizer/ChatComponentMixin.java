/*
 * Routes chat messages through SboCustomizer at three points. On entry to addMessage the message
 * itself is swapped for the decorated one. After the game wraps it into lines, those lines are
 * handed to splitChatLines with the message and width. While the chat is drawn, each line may be
 * swapped for an animated one. Every hook uses require = 0, so Mixin does not fail when a target
 * is absent.
 */
package net.selvotec.mod.mixin.customizer;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.selvotec.mod.customizer.SboCustomizer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Chat customizer: each message added to the chat gets its sender's and mentioned names' looks; the lines of
 * a message whose looks move are drawn again each frame. */
@Mixin(ChatComponent.class)
final class ChatComponentMixin {
    /**
     * Replaces the addMessage argument before the method body runs, so the rest of addMessage
     * works on the decorated message.
     */
    @ModifyVariable(method = "addMessage(Lnet/minecraft/network/chat/Component;)V", at = @At("HEAD"), argsOnly = true, require = 0)
    private Component sbo$decorateChat(Component message) {
        return SboCustomizer.INSTANCE.decorateChat(message);
    }

    @WrapOperation(method = "addMessage(Lnet/minecraft/network/chat/Component;)V", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/components/ComponentRenderUtils;wrapComponents(Lnet/minecraft/network/chat/FormattedText;ILnet/minecraft/client/gui/Font;)Ljava/util/List;"),
            require = 0)
    private List<FormattedCharSequence> sbo$splitChat(FormattedText message, int width, Font font, Operation<List<FormattedCharSequence>> original) {
        // The game's wrapping runs unchanged. Only a Component message is passed on to the
        // customizer, together with the same width and the very list that is then returned.
        List<FormattedCharSequence> lines = original.call(message, width, font);
        if (message instanceof Component content) SboCustomizer.INSTANCE.splitChatLines(content, width, lines);
        return lines;
    }

    @ModifyArg(method = "extractRenderState", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Lnet/minecraft/util/FormattedCharSequence;IIIZ)V"),
            index = 1, require = 0)
    private FormattedCharSequence sbo$animateChat(FormattedCharSequence line) {
        // Index 1 is the FormattedCharSequence argument of text. A null from animatedChatLine
        // means the line is drawn as it was.
        FormattedCharSequence animated = SboCustomizer.INSTANCE.animatedChatLine(line);
        return animated != null ? animated : line;
    }
}
