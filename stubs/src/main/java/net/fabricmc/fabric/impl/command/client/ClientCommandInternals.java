// Stand-in for Fabric API's client command dispatch: a typed command that a client command claims runs here,
// any other goes on to the server.
package net.fabricmc.fabric.impl.command.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public final class ClientCommandInternals {
    private static @Nullable CommandDispatcher<FabricClientCommandSource> activeDispatcher;

    private ClientCommandInternals() {
    }

    public static @Nullable CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() {
        return activeDispatcher;
    }

    /** Builds a fresh dispatcher, as Fabric does when the server sends its command tree. */
    public static void buildDispatcher() {
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext());
        activeDispatcher = dispatcher;
    }

    public static FabricClientCommandSource source(Minecraft client) {
        return new FabricClientCommandSource() {
            @Override public void sendFeedback(Component message) { client.gui.getChat().addMessage(message); }
            @Override public void sendError(Component message) { client.gui.getChat().addMessage(Component.empty().append(message).withStyle(ChatFormatting.RED)); }
            @Override public Minecraft getClient() { return client; }
            @Override public LocalPlayer getPlayer() { return client.player; }
        };
    }

    /** Returns true when a client command took the command (so it is not sent to the server). */
    public static boolean executeCommand(String command) {
        if (activeDispatcher == null) return false;
        Minecraft client = Minecraft.getInstance();
        FabricClientCommandSource source = source(client);
        ParseResults<FabricClientCommandSource> parse = activeDispatcher.parse(command, source);
        if (parse.isEmpty()) return false;
        try {
            activeDispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendError(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendError(Component.literal("An error occurred while executing the command: " + e));
        }
        return true;
    }
}
