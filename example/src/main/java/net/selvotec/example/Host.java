package net.selvotec.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import com.mojang.brigadier.suggestion.Suggestion;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.selvotec.guilib.fabric.GuiLibScreen;

/**
 * The example host: starts the game stand-in with both mods, then plays host actions, one a line,
 * from the file named as the first argument or from stdin, printing what the mod shows.
 */
public final class Host {
    private static Minecraft mc;
    private static int chatSeen, sentSeen, toastSeen, openedSeen;
    private static Component title, subtitle, actionbar;
    private static Object screen;

    public static void main(String[] args) throws Exception {
        mc = FabricLoaderImpl.launch();
        BufferedReader in = args.length > 0
                ? Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String verb = line.split(" ", 2)[0];
            String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
            if (verb.equals("quit")) break;
            act(verb, rest);
            print();
        }
        mc.stop();
        print();
    }

    private static void act(String verb, String rest) throws InterruptedException {
        ClientPacketListener connection = mc.getConnection();
        switch (verb) {
            case "world" -> mc.connect().handleLogin(new ClientboundLoginPacket(rest, System.getProperty("sbo.player", "Steve")));
            case "chat", "actionbar" -> connection.handleSystemChat(new ClientboundSystemChatPacket(Component.literal(rest), verb.equals("actionbar")));
            case "cmd" -> connection.sendCommand(rest.startsWith("/") ? rest.substring(1) : rest);
            case "tab" -> {
                var dispatcher = ClientCommandManager.getActiveDispatcher();
                var parse = dispatcher.parse(rest, ClientCommandInternals.source(mc));
                System.out.println("[suggest] " + String.join(" ", dispatcher.getCompletionSuggestions(parse).join().getList().stream().map(Suggestion::getText).toList()));
            }
            case "click" -> {
                if (!(mc.gui.screen() instanceof GuiLibScreen open)) clickChat(rest);
                else if (!open.click(rest)) System.out.println("[host] nothing to click holds: " + rest);
            }
            case "screen", "type", "key" -> {
                if (!(mc.gui.screen() instanceof GuiLibScreen open)) System.out.println("[host] no GuiLib screen is open");
                else if (verb.equals("screen")) System.out.print(open.getTree().dump(""));
                else if (verb.equals("key")) open.key(rest);
                else if (!open.type(rest)) System.out.println("[host] no input was clicked to type into");
            }
            case "tick" -> {
                int n = rest.isEmpty() ? 1 : Integer.parseInt(rest);
                for (int i = 0; i < n; i++) mc.runTick();
            }
            case "wait" -> {
                // The game keeps ticking, 20 times a second, while the host waits.
                long end = System.currentTimeMillis() + Long.parseLong(rest);
                while (System.currentTimeMillis() < end) {
                    mc.runTick();
                    Thread.sleep(50);
                }
            }
            default -> System.out.println("[host] unknown action: " + verb);
        }
    }

    /** Clicks the newest chat line holding the text, running its click command as the game does. */
    private static void clickChat(String text) {
        var messages = mc.gui.getChat().messages;
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (!messages.get(i).getString().contains(text)) continue;
            var command = messages.get(i).visit((style, part) ->
                    style.getClickEvent() instanceof ClickEvent.RunCommand run && part.contains(text)
                            ? java.util.Optional.of(run.command()) : java.util.Optional.<String>empty(), net.minecraft.network.chat.Style.EMPTY);
            if (command.isEmpty()) command = messages.get(i).visit((style, part) ->
                    style.getClickEvent() instanceof ClickEvent.RunCommand run ? java.util.Optional.of(run.command()) : java.util.Optional.<String>empty(),
                    net.minecraft.network.chat.Style.EMPTY);
            if (command.isPresent()) {
                String c = command.get();
                mc.getConnection().sendCommand(c.startsWith("/") ? c.substring(1) : c);
                return;
            }
        }
        System.out.println("[host] no clickable chat line holds: " + text);
    }

    private static void print() {
        var messages = mc.gui.getChat().messages;
        while (chatSeen < messages.size()) System.out.println("[chat] " + messages.get(chatSeen++).getString());
        if (mc.gui.overlayMessage != actionbar) {
            actionbar = mc.gui.overlayMessage;
            System.out.println("[actionbar] " + actionbar.getString());
        }
        if (!Objects.equals(mc.gui.title, title) || !Objects.equals(mc.gui.subtitle, subtitle)) {
            title = mc.gui.title;
            subtitle = mc.gui.subtitle;
            System.out.println("[title] " + (title == null ? "" : title.getString()) + (subtitle == null ? "" : " / " + subtitle.getString()));
        }
        if (mc.gui.screen() != screen) {
            screen = mc.gui.screen();
            System.out.println("[screen] " + (screen == null ? "closed" : mc.gui.screen().getTitle().getString()));
        }
        var toasts = mc.getToastManager().toasts;
        while (toastSeen < toasts.size()) {
            var toast = toasts.get(toastSeen++);
            System.out.println("[toast] " + toast.title().getString() + (toast.message() == null ? "" : " / " + toast.message().getString()));
        }
        var opened = net.minecraft.Util.getPlatform().opened;
        while (openedSeen < opened.size()) System.out.println("[browser] " + opened.get(openedSeen++));
        ClientPacketListener connection = mc.getConnection();
        if (connection == null) return;
        while (sentSeen < connection.sent.size()) System.out.println("[sent] " + connection.sent.get(sentSeen++));
    }
}
