/*
 * Runs a scripted session of the Minecraft client with its mods loaded. main reads one action per
 * line, and act turns each action into packets, input events, ticks, held or worn items, or screen
 * changes. After each action, print reports only what is new since the last report. The static
 * fields are shared between actions: counters of chat lines, toasts, opened links, backend
 * requests and sent packets already printed, the last title, action bar and screen seen, and
 * per-world counters that the world action resets. Helpers such as frame, pointAt and pressButton
 * find where things are drawn, so that clicks and hovers land on them.
 */
package net.selvotec.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import com.mojang.brigadier.suggestion.Suggestion;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.hypixel.modapi.HypixelModAPI;
import net.hypixel.modapi.packet.ClientboundHelloPacket;
import net.hypixel.modapi.packet.ClientboundLocationPacket;
import net.hypixel.modapi.packet.ClientboundPartyInfoPacket;
import net.minecraft.client.DeltaTracker;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket;
import net.minecraft.network.protocol.game.ClientboundSetScorePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.selvotec.backend.Backend;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.scores.DisplaySlot;
import net.selvotec.guilib.fabric.GuiLibScreen;

/**
 * The example host: starts the game stand-in with both mods, then plays host actions, one a line,
 * from the file named as the first argument or from stdin, printing what the mod shows.
 */
public final class Host {
    /**
     * The one running client, set once in main and read by every action and helper.
     */
    private static Minecraft mc;
    /**
     * The *Seen counters hold how many entries of each growing list print has already shown, so
     * each entry prints once. tabLines numbers the hidden tab entries, scoreLines counts sidebar
     * lines in the current world, and menus gives each opened chest menu the next id.
     */
    private static int chatSeen, sentSeen, toastSeen, openedSeen, backendSeen, tabLines, scoreLines, menus;
    /**
     * Only set when this process starts the backend itself, so request printing and stopping are
     * skipped when another process serves it.
     */
    private static Backend backend;
    /**
     * Whether the Hypixel hello has been sent in the current world; the world action clears it.
     */
    private static boolean greeted;
    /**
     * The title, subtitle and action bar that print last showed; print compares against them to
     * report only changes.
     */
    private static Component title, subtitle, actionbar;
    private static Object screen;
    /**
     * Mobs spawned by the mob action, keyed by their plain name as typed, not the decorated custom
     * name; kill and hit look them up here, and a second mob with the same name replaces the
     * first.
     */
    private static final java.util.Map<String, net.minecraft.world.entity.Entity> mobs = new java.util.HashMap<>();

    public static void main(String[] args) throws Exception {
        // With sbo.api set, a backend stand-in started on its own (Backend's main) serves this PC and others.
        if (System.getProperty("sbo.api") == null) {
            // The property is set before the game launches below, so it is already in place when
            // the mods start.
            backend = Backend.start();
            System.setProperty("sbo.api", backend.url());
        }
        var medal = tv.medal.MedalApp.start();
        // Each clip the app reports is printed as it arrives, outside the per-action print.
        medal.onClip = clip -> System.out.println("[medal] clip " + clip);
        mc = FabricLoaderImpl.launch();
        mc.soundManager.onPlay = sound -> System.out.println("[sound] " + sound);
        // A script file is read as UTF-8; without arguments the actions come interactively from
        // standard input.
        BufferedReader in = args.length > 0
                ? Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // Lines are stripped first, so indented comments and blank lines with spaces are
            // skipped too. For example, "chat Hi | /warp hub" gives verb "chat" and rest "Hi |
            // /warp hub", while a lone "tick" gives an empty rest.
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String verb = line.split(" ", 2)[0];
            String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
            // quit ends the run early; reaching the end of the input ends it the same way.
            if (verb.equals("quit")) break;
            act(verb, rest);
            // Printing after every action ties each reported change to the action echoed just
            // above it.
            print();
        }
        mc.stop();
        // A last report, so anything produced while the game stops is still shown before the
        // backend and the clip app shut down.
        print();
        if (backend != null) backend.stop();
        medal.stop();
    }

    private static void act(String verb, String rest) throws InterruptedException, ReflectiveOperationException {
        // Fetched once before the switch, so every case sees the connection as it was when the
        // action began; world opens a new one through mc.connect instead.
        ClientPacketListener connection = mc.getConnection();
        switch (verb) {
            case "world" -> {
                mc.connect().handleLogin(new ClientboundLoginPacket(rest, System.getProperty("sbo.player", "Steve")));
                // A new world starts a new sidebar and needs a new hello, so both per-world
                // counters are reset.
                scoreLines = 0;
                greeted = false;
            }
            case "chat", "actionbar" -> {
                // chat <text> | /<command>: a line that runs the command when clicked
                int bar = rest.lastIndexOf(" | /");
                Component line = bar < 0 ? Component.literal(rest)
                        : Component.literal(rest.substring(0, bar)).withStyle(s -> s.withClickEvent(new ClickEvent.RunCommand(rest.substring(bar + 3))));
                // The boolean routes the line to the action bar instead of the chat for the
                // actionbar verb.
                connection.handleSystemChat(new ClientboundSystemChatPacket(line, verb.equals("actionbar")));
            }
            // The command is sent without its leading slash, whether or not the script wrote one.
            case "cmd" -> connection.sendCommand(rest.startsWith("/") ? rest.substring(1) : rest);
            case "tab" -> connection.handlePlayerInfoUpdate(new ClientboundPlayerInfoUpdatePacket(
                    EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER, ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME),
                    List.of(new ClientboundPlayerInfoUpdatePacket.Entry(UUID.randomUUID(), "!tab-" + tabLines++, Component.literal(rest)))));
            case "scoreboard" -> scoreboard(connection, rest);
            case "location" -> {
                // Hypixel greets once a connection, then tells each server's type and mode.
                if (!greeted) HypixelModAPI.getInstance().handle(new ClientboundHelloPacket(ClientboundHelloPacket.Environment.valueOf(System.getenv().getOrDefault("SBO_HELLO", "PRODUCTION"))));
                greeted = true;
                String[] parts = rest.split(" ");
                // The server name is fixed; the first word is the server type and the optional
                // second word is the mode, null when absent.
                HypixelModAPI.getInstance().handle(new ClientboundLocationPacket("mini1A", parts[0], parts.length > 1 ? parts[1] : null));
            }
            case "party" -> {
                List<UUID> members = new ArrayList<>();
                // An empty or blank rest means not in a party: the packet then says false with a
                // null leader. Otherwise the first name listed is the leader, and every name maps
                // to its offline uuid.
                for (String name : rest.isBlank() ? new String[0] : rest.split(" ")) members.add(offlineUuid(name));
                HypixelModAPI.getInstance().handle(new ClientboundPartyInfoPacket(!members.isEmpty(), members.isEmpty() ? null : members.get(0), members));
            }
            // An empty rest closes the screen. Otherwise a 54-slot chest menu opens with the rest
            // as its title, numbered 1, 2, ... by menus.
            case "menu" -> mc.gui.setScreen(rest.isEmpty() ? null : new ContainerScreen(new ChestMenu(++menus, new Container(54)), Component.literal(rest)));
            case "item" -> {
                // item <slot> <name> | <lore line> | ...: the open menu's contents arriving
                int slot = Integer.parseInt(rest.split(" ", 2)[0]);
                String[] parts = rest.split(" ", 2)[1].split(" \\| ");
                ItemStack item = new ItemStack("item");
                item.set(DataComponents.CUSTOM_NAME, Component.literal(parts[0]));
                item.set(DataComponents.LORE, new ItemLore(Arrays.stream(parts).skip(1).map(l -> (Component) Component.literal(l)).toList()));
                ((ContainerScreen) mc.gui.screen()).menu.slots.get(slot).container.setItem(slot, item);
            }
            case "particle" -> {
                String[] p = rest.split(" ");
                // particle <type> <x> <y> <z> [count [speed]]
                connection.handleParticleEvent(new ClientboundLevelParticlesPacket(p[0], Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3]), 0, 0, 0,
                        p.length > 5 ? Float.parseFloat(p[5]) : 0, p.length > 4 ? Integer.parseInt(p[4]) : 1));
            }
            case "spade" -> {
                // The player holds the Diana spade: its SkyBlock id in the item's custom data.
                CompoundTag tag = new CompoundTag();
                tag.putString("id", "ANCESTRAL_SPADE");
                ItemStack spade = new ItemStack("golden_shovel");
                spade.set(DataComponents.CUSTOM_NAME, Component.literal("Ancestral Spade"));
                spade.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                // Replaces whatever was in the main hand, as hold does.
                mc.player.setItemInHand(InteractionHand.MAIN_HAND, spade);
            }
            case "hold" -> {
                // hold <ITEM_ID> <name>: the player holds an item with that SkyBlock id in its custom data.
                CompoundTag tag = new CompoundTag();
                // The first word is the id and everything after it, spaces included, is the shown
                // name; a rest without a space has no second part and fails.
                tag.putString("id", rest.split(" ", 2)[0]);
                ItemStack held = new ItemStack("item");
                held.set(DataComponents.CUSTOM_NAME, Component.literal(rest.split(" ", 2)[1]));
                held.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                mc.player.setItemInHand(InteractionHand.MAIN_HAND, held);
            }
            case "wear" -> {
                // wear <ITEM_ID> <name> | <lore line> | ...: the player wears it on the head, its SkyBlock id and
                // uuid (one per id and name, so the same item worn again is the same) in its custom data.
                String id = rest.split(" ", 2)[0];
                String[] parts = rest.split(" ", 2)[1].split(" \\| ");
                CompoundTag tag = new CompoundTag();
                tag.putString("id", id);
                // nameUUIDFromBytes is deterministic, so wearing the same id and name again yields
                // the same uuid, while a different name or id yields another.
                tag.putString("uuid", UUID.nameUUIDFromBytes((id + " " + parts[0]).getBytes(StandardCharsets.UTF_8)).toString());
                ItemStack worn = new ItemStack("item");
                worn.set(DataComponents.CUSTOM_NAME, Component.literal(parts[0]));
                worn.set(DataComponents.LORE, new ItemLore(Arrays.stream(parts).skip(1).map(l -> (Component) Component.literal(l)).toList()));
                worn.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                mc.player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD, worn);
            }
            case "use" -> {
                mc.startUseItem();
                // Prints the delay the client set for the next right click, to show whether the
                // use went through.
                System.out.println("[use] right-click delay " + mc.rightClickDelay() + " ticks");
            }
            case "mob" -> {
                // A Diana mob and its name tag, as the server spawns them: "mob <name…> <x> <y> <z>".
                String[] p = rest.split(" ");
                // The last three words are coordinates and everything before them is the name. For
                // "mob Big Cat 10 64 -5", n is 2, the name is "Big Cat" and the position is (10,
                // 64, -5).
                int n = p.length - 3;
                String name = String.join(" ", java.util.Arrays.copyOf(p, n));
                net.minecraft.world.entity.LivingEntity mob = new net.minecraft.world.entity.LivingEntity(mc.level);
                mob.setPos(Double.parseDouble(p[n]), Double.parseDouble(p[n + 1]), Double.parseDouble(p[n + 2]));
                // The name is wrapped in the level prefix and health suffix the server shows, so
                // the mods see the mob's tag as in play.
                mob.setCustomName(Component.literal("§2[Lv750] §c" + name + " §a1M§f/§a1M§c❤"));
                mobs.put(name, mob);
                mc.level.addEntity(mob);
            }
            case "stand" -> {
                // An armor stand showing a name, as the server spawns a mob's health tag or a damage number: "stand <x> <y> <z> <name…>".
                String[] p = rest.split(" ", 4);
                var stand = new net.minecraft.world.entity.decoration.ArmorStand(mc.level);
                stand.setPos(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]));
                stand.setCustomName(Component.literal(p[3]));
                mc.level.addEntity(stand);
            }
            case "kill" -> {
                // The name must be one spawned by mob and not yet killed; removing it from the map
                // means a second kill of the same name finds nothing.
                net.minecraft.world.entity.Entity mob = mobs.remove(rest);
                mob.kill();
                mc.level.removeEntity(mob.getId());
            }
            case "hit" -> net.fabricmc.fabric.api.event.player.AttackEntityCallback.EVENT.invoker()
                    .interact(mc.player, mc.level, InteractionHand.MAIN_HAND, mobs.get(rest), null);
            case "pos" -> {
                String[] p = rest.split(" ");
                mc.player.setPos(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]));
            }
            case "waypoints" -> {
                // One frame of the level render: what the mods draw in the world.
                LevelRenderContext context = new LevelRenderContext();
                // Every mod registered for the render event adds what it would draw into this
                // context, which is printed next.
                LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(context);
                context.submitNodeCollector().submitted.forEach(drawn -> System.out.println("[world] " + drawn));
                for (net.minecraft.world.entity.Entity entity : mc.level.entitiesForRendering()) {
                    // Glowing entities print with their plain name and team colour as six hex
                    // digits, for example "glow Big Cat #55FF55".
                    if (entity.isCurrentlyGlowing()) System.out.printf("[world] glow %s #%06X%n",
                            net.minecraft.ChatFormatting.stripFormatting(entity.getName().getString()), entity.getTeamColor());
                }
            }
            case "chunk" -> {
                // chunk <x> <z> [block]: the server sends a chunk of stone up to y 63, the block at y 64, sky light above
                String[] p = rest.split(" ");
                // Without a third word the top block is grass_block; the block name is looked up
                // as a field of Blocks in upper case.
                connection.handleLevelChunkWithLight(chunkPacket(Integer.parseInt(p[0]), Integer.parseInt(p[1]), p.length > 2 ? p[2] : "grass_block"));
            }
            case "forget" -> {
                String[] p = rest.split(" ");
                connection.handleForgetLevelChunk(new ClientboundForgetLevelChunkPacket(new ChunkPos(Integer.parseInt(p[0]), Integer.parseInt(p[1]))));
            }
            case "chunks" -> {
                // What the client shows around the player: the chunk's kind, its top block at its corner and the sky light above it
                ChunkPos center = mc.player.chunkPosition();
                // Visits the 65 by 65 chunks within 32 of the player's chunk, row by row in z,
                // then x; chunks the client does not hold come back null and are skipped.
                for (int z = center.z() - 32; z <= center.z() + 32; z++) for (int x = center.x() - 32; x <= center.x() + 32; x++) {
                    LevelChunk chunk = mc.level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false);
                    if (chunk == null) continue;
                    // The surface height is one above the highest block, so a chunk from
                    // chunkPacket with heights 65 reports its top at y 64 and reads sky light at y
                    // 65.
                    int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, 0, 0) - 1;
                    int sky = mc.level.getLightEngine().getLayerListener(LightLayer.SKY).getLightValue(new BlockPos(x * 16, top + 1, z * 16));
                    // A chunk whose class is simply named FakeChunk prints as cached; any other
                    // loaded chunk prints as real.
                    System.out.println("[chunk] " + x + " " + z + " " + (chunk.getClass().getSimpleName().equals("FakeChunk") ? "cached" : "real")
                            + " " + chunk.getBlockState(new BlockPos(x * 16, top, z * 16)).getBlock() + " at y " + top + ", sky light " + sky);
                }
            }
            case "hud" -> {
                // Builds one HUD frame first, so the texts and sequences read below are current.
                mc.gui.extractRenderState(DeltaTracker.ONE, true, true);
                for (int i = 0; i < mc.gui.hud.texts.size(); i++)
                    System.out.println("[hud] " + (mc.gui.hud.sequences.containsKey(i) ? styled(mc.gui.hud.sequences.get(i)) : mc.gui.hud.texts.get(i)));
                for (var info : connection.getListedOnlinePlayers())
                    if (!info.name.startsWith("!tab-")) System.out.println("[tab] " + styled(mc.gui.getTabList().getNameForDisplay(info)));
                for (var other : mc.level.players()) {
                    var state = new net.minecraft.client.renderer.entity.state.AvatarRenderState();
                    var renderer = new net.minecraft.client.renderer.entity.player.AvatarRenderer();
                    // A fresh renderer and state for each player, so nothing from the previous
                    // player carries over.
                    renderer.extractRenderState(other, state, 1f);
                    // The nametag lines submitted, top one first, each with its size
                    var drawn = new net.minecraft.client.renderer.SubmitNodeCollector();
                    renderer.submit(state, new com.mojang.blaze3d.vertex.PoseStack(), drawn);
                    var lines = new ArrayList<String>();
                    // Inserting each tag at the front reverses the submitted order; each tag
                    // carries its size as a multiplier, for example "(1.00x)".
                    for (var tag : drawn.nameTags) lines.add(0, styled(tag.text()) + String.format(" (%.2fx)", tag.size()));
                    System.out.println("[nametag] " + (lines.isEmpty() ? "none" : String.join(" / ", lines)) + " (model " + state.scale + "x)");
                }
            }
            case "player" -> {
                // Another player: player <name> <uuid>, in the level with a nametag and in the tab list
                String[] parts = rest.split(" ", 2);
                var other = new net.minecraft.world.entity.player.Player(mc.level, parts[0]);
                // The regex inserts dashes into a 32-character uuid, turning 8+4+4+4+12 characters
                // into the dashed form. A uuid that already has dashes has no 32-character run,
                // stays as it is and parses too.
                other.setUUID(UUID.fromString(parts[1].replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5")));
                // Added to the level for nametags and sent in the tab list as a new player under
                // the same uuid, with no display name.
                mc.level.players().add(other);
                connection.handlePlayerInfoUpdate(new ClientboundPlayerInfoUpdatePacket(EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER),
                        List.of(new ClientboundPlayerInfoUpdatePacket.Entry(other.getUUID(), parts[0], null))));
            }
            case "screen" -> printScreen();
            case "suggest" -> {
                var dispatcher = ClientCommandManager.getActiveDispatcher();
                // Parses the rest with the client command source and waits on the suggestions,
                // printing their texts separated by spaces.
                var parse = dispatcher.parse(rest, ClientCommandInternals.source(mc));
                System.out.println("[suggest] " + String.join(" ", dispatcher.getCompletionSuggestions(parse).join().getList().stream().map(Suggestion::getText).toList()));
            }
            case "click" -> {
                // Checks in order: a visible chest-screen button with this text, then a
                // keybind-screen footer button, then the cases below; the first that applies ends
                // the click.
                if (mc.gui.screen() instanceof ContainerScreen menu && pressButton(menu, rest)) break;
                if (mc.gui.screen() instanceof KeyBindsScreen keys) {
                    keys.footerButtons().stream().filter(b -> b.getMessage().getString().equals(rest)).findFirst().ifPresent(b -> b.onPress());
                    break;
                }
                if (!(mc.gui.screen() instanceof GuiLibScreen open)) {
                    // On the chat or inventory screen, a non-empty text first moves the mouse onto
                    // the overlay drawing it, then presses and releases the left button there.
                    if (overlayScreen() && !rest.isEmpty() && pointAt(rest)) {
                        mc.mouseHandler.onButton(0, true);
                        mc.mouseHandler.onButton(0, false);
                    } else if (mc.gui.screen() instanceof net.minecraft.client.gui.screens.ChatScreen) {
                        // With the chat open (key t) the mouse clicks on it; `click` alone clicks no line.
                        mc.mouseHandler.onButton(0, true);
                        mc.mouseHandler.onButton(0, false);
                        if (!rest.isEmpty()) clickChat(rest);
                    } else clickChat(rest);
                }
                else if (!open.click(rest)) System.out.println("[host] nothing to click holds: " + rest);
            }
            case "key" -> {
                if (mc.gui.screen() instanceof GuiLibScreen open) open.key(rest);
                else {
                    // A key press on the keyboard (named as the game names keys, "g", "escape", "1"), down for a tick then up
                    // for a tick, so the game's key handling sees both and a next press of the same key is a new one.
                    int code = InputConstants.getKey("key.keyboard." + rest).getValue();
                    mc.keyboardHandler.keyPress(code, true);
                    mc.runTick();
                    mc.keyboardHandler.keyPress(code, false);
                    mc.runTick();
                }
            }
            case "mouse" -> {
                // mouse <button>: the button (left, right, middle, 4, 5, ...) goes down and up, to the open screen, else to the game.
                int button = InputConstants.getKey("key.mouse." + rest).getValue();
                mc.mouseHandler.onButton(button, true);
                mc.runTick();
                mc.mouseHandler.onButton(button, false);
            }
            case "drag" -> {
                // drag <overlay name> <x> <y>: in the overlay editor (/sboguis), moves that overlay's corner there.
                String[] p = rest.split(" ");
                // All words but the last two form the overlay name, and the last two are the
                // target x and y.
                String name = String.join(" ", Arrays.copyOf(p, p.length - 2));
                if (!(mc.gui.screen() instanceof net.selvotec.mod.utils.overlay.OverlayEditScreen editor)) System.out.println("[host] the overlay editor is not open");
                else if (!editor.drag(name, Double.parseDouble(p[p.length - 2]), Double.parseDouble(p[p.length - 1]))) System.out.println("[host] no overlay to drag: " + name);
            }
            case "inventory" -> mc.gui.setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(mc.player));
            case "scroll" -> {
                // scroll <overlay name> <amount>: in the overlay editor (/sboguis), the mouse wheel over that overlay.
                String[] p = rest.split(" ");
                String name = String.join(" ", Arrays.copyOf(p, p.length - 1));
                // Only overlays whose condition holds are candidates, and the name matches either
                // the name or the label, ignoring case; the first match wins.
                var overlay = net.selvotec.mod.utils.overlay.OverlayManager.INSTANCE.getOverlays().stream()
                        .filter(o -> o.checkCondition() && (o.getName().equalsIgnoreCase(name) || o.getLabel().equalsIgnoreCase(name))).findFirst();
                if (!(mc.gui.screen() instanceof net.selvotec.mod.utils.overlay.OverlayEditScreen editor)) System.out.println("[host] the overlay editor is not open");
                else if (overlay.isEmpty()) System.out.println("[host] no overlay to scroll: " + name);
                else {
                    // The wheel turns at the overlay's base corner by the last word's amount,
                    // vertically only; the new scale prints to one decimal place.
                    editor.mouseScrolled(overlay.get().getBaseX(), overlay.get().getBaseY(), 0, Double.parseDouble(p[p.length - 1]));
                    System.out.printf("[overlay] %s scale %.1f%n", overlay.get().getLabel(), overlay.get().getScale());
                }
            }
            case "hover" -> {
                // hover <text>: the mouse goes onto the overlay text holding it; prints what that draws more, e.g. a tooltip.
                List<String> before = new ArrayList<>(frame().texts);
                if (!pointAt(rest)) System.out.println("[host] no overlay draws: " + rest);
                else {
                    List<String> after = new ArrayList<>(frame().texts);
                    // List.remove takes out one occurrence per earlier text, so a text drawn once
                    // before and twice after still prints once as new.
                    before.forEach(after::remove);
                    after.forEach(text -> System.out.println("[hover] " + text));
                }
            }
            case "controls" -> mc.gui.setScreen(new KeyBindsScreen(null, mc.options));
            case "bind" -> {
                // bind <mapping> <key>: the player binds a vanilla key mapping, e.g. bind key.drop g
                String[] p = rest.split(" ");
                for (KeyMapping mapping : mc.options.keyMappings) {
                    // Every mapping with this exact name gets the key; an unknown mapping name
                    // changes nothing.
                    if (mapping.getName().equals(p[0])) mapping.setKey(InputConstants.getKey("key.keyboard." + p[1]));
                }
            }
            case "type" -> {
                if (!(mc.gui.screen() instanceof GuiLibScreen open)) System.out.println("[host] no GuiLib screen is open");
                else if (!open.type(rest)) System.out.println("[host] no input was clicked to type into");
            }
            case "tick" -> {
                // A bare tick runs one tick; "tick 40" runs forty back to back without waiting.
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
            case "disconnect" -> mc.disconnect();
            case "account" -> {
                // The launcher signs in another account: account <uuid> <name>
                String[] parts = rest.split(" ", 2);
                // The uuid comes first here, the reverse of the player action, and is dashed by
                // the same regex when written without dashes.
                mc.setUser(new User(parts[1], UUID.fromString(parts[0].replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"))));
            }
            case "files" -> {
                Path root = FabricLoader.getInstance().getConfigDir().resolve("sbo");
                // Lists every regular file under the config folder's sbo directory in sorted
                // order, with its path relative to that directory and its size in bytes.
                try (var files = Files.walk(root)) {
                    for (Path file : files.filter(Files::isRegularFile).sorted().toList())
                        System.out.println("[file] " + root.relativize(file) + " " + Files.size(file));
                } catch (java.io.IOException e) {
                    // A missing directory or a failed walk prints the exception instead of ending
                    // the run.
                    System.out.println("[host] " + e);
                }
            }
            default -> System.out.println("[host] unknown action: " + verb);
        }
    }

    /** The first line is the sidebar's title; each next one is a team line below the last, as Hypixel sends them. */
    private static void scoreboard(ClientPacketListener connection, String line) {
        // The first line after a world action creates the objective and shows it in the sidebar;
        // each later line becomes one team entry.
        if (scoreLines++ == 0) {
            connection.handleAddObjective(new ClientboundSetObjectivePacket("SBoard", Component.literal(line)));
            connection.handleSetDisplayObjective(new ClientboundSetDisplayObjectivePacket(DisplaySlot.SIDEBAR, "SBoard"));
            return;
        }
        String owner = "§" + Integer.toHexString(scoreLines % 16) + "§r".repeat(scoreLines / 16);
        connection.handleSetPlayerTeamPacket(new ClientboundSetPlayerTeamPacket("team_" + scoreLines, Component.literal(line), Component.literal(""), List.of(owner)));
        // Scores fall as lines are added, 99 for the second call and 98 for the third, so each new
        // line sorts below the previous one.
        connection.handleSetScore(new ClientboundSetScorePacket(owner, "SBoard", 100 - scoreLines));
    }

    /** A chunk as the server sends it: stone up to y 63, the block at y 64, full sky light above. */
    private static ClientboundLevelChunkWithLightPacket chunkPacket(int x, int z, String block) throws ReflectiveOperationException {
        // The block name is upper-cased to a Blocks field, so "grass_block" finds GRASS_BLOCK; an
        // unknown name throws out of act.
        BlockState top = ((Block) Blocks.class.getField(block.toUpperCase()).get(null)).defaultBlockState();
        LevelChunkSection[] sections = new LevelChunkSection[mc.level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
        // Fills y 0 to 64 of all 16 by 16 columns: y >> 4 picks the section and y & 15 the height
        // inside it, so y 64 is section 4 at local y 0, the only place the top block goes.
        for (int y = 0; y <= 64; y++) for (int lz = 0; lz < 16; lz++) for (int lx = 0; lx < 16; lx++)
            sections[y >> 4].setBlockState(lx, y & 15, lz, y == 64 ? top : Blocks.STONE.defaultBlockState());
        long[] heights = new long[256];
        // All 256 columns record 65, one above the top block at y 64, for both heightmaps.
        Arrays.fill(heights, 65);
        int lightSections = mc.level.getLightEngine().getMaxLightSection() - mc.level.getLightEngine().getMinLightSection();
        DataLayer[] blockLight = new DataLayer[lightSections], skyLight = new DataLayer[lightSections];
        for (int i = 0; i < lightSections; i++) {
            int sectionY = mc.level.getLightEngine().getMinLightSection() + i;
            blockLight[i] = new DataLayer();
            // Sections above 4 get full sky light, and sections at or below it start dark.
            skyLight[i] = new DataLayer(sectionY > 4 ? 15 : 0);
            // In section 4 only local y 1 to 15 are lit, leaving the top block at local y 0 dark
            // and the air above it at full light.
            if (sectionY == 4) for (int y = 1; y < 16; y++) for (int lz = 0; lz < 16; lz++) for (int lx = 0; lx < 16; lx++) skyLight[i].set(lx, y, lz, 15);
        }
        return new ClientboundLevelChunkWithLightPacket(x, z,
                new ClientboundLevelChunkPacketData(sections, Map.of(Heightmap.Types.WORLD_SURFACE, heights, Heightmap.Types.MOTION_BLOCKING, heights), List.of()),
                new ClientboundLightUpdatePacketData(blockLight, skyLight));
    }

    /** A component's text with each coloured run marked by its colour, e.g. <aqua>Steve. */
    private static String styled(Component text) {
        StringBuilder out = new StringBuilder();
        text.visit((style, part) -> {
            // A colour tag goes before every coloured run, even when it repeats the previous run's
            // colour; uncoloured runs get no tag.
            out.append(style.getColor() == null ? "" : "<" + style.getColor().serialize() + ">").append(part);
            // Returning empty keeps the visit going through every run.
            return java.util.Optional.empty();
        }, net.minecraft.network.chat.Style.EMPTY);
        return out.toString();
    }

    /** Laid-out text with each coloured run marked by its colour. */
    private static String styled(net.minecraft.util.FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        net.minecraft.network.chat.TextColor[] last = {null};
        text.accept((index, style, codePoint) -> {
            // Unlike the Component version, a tag is written only when the colour changes between
            // characters; after an uncoloured stretch the same colour is tagged again.
            if (style.getColor() != null && !style.getColor().equals(last[0])) out.append("<").append(style.getColor().serialize()).append(">");
            last[0] = style.getColor();
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    /** The uuid an offline-mode server gives a player name. */
    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static void printScreen() {
        var screen = mc.gui.screen();
        // Reports the open screen's title, then details for the kinds of screen it knows.
        System.out.println("[screen] " + (screen == null ? "none" : screen.getTitle().getString()));
        if (screen instanceof GuiLibScreen open) System.out.print(open.getTree().dump(""));
        if (screen instanceof KeyBindsScreen keys) {
            for (var button : keys.footerButtons()) System.out.println("[screen] button: " + button.getMessage().getString());
            for (var entry : keys.keyBindsList.children()) {
                var tooltip = entry.getChangeButton().getTooltip();
                // Each key mapping prints with its bound key, "(conflict)" when it collides with
                // another, and its button's tooltip if there is one.
                System.out.println("[screen] " + entry.getName().getString() + ": " + entry.getChangeButton().getMessage().getString()
                        + (entry.hasCollision() ? " (conflict)" : "") + (tooltip == null ? "" : " - " + tooltip.message().getString()));
            }
        }
        // The rest applies only to chest screens.
        if (!(screen instanceof ContainerScreen container)) return;
        for (var widget : net.fabricmc.fabric.api.client.screen.v1.Screens.getWidgets(screen)) {
            if (widget instanceof net.minecraft.client.gui.components.Button button && button.visible)
                System.out.println("[screen] button: " + button.getMessage().getString());
        }
        // One frame of the chest screen: the text the mods draw beside it and the slots they outline.
        var frame = new net.minecraft.client.gui.GuiGraphicsExtractor();
        container.extractRenderState(frame, 0, 0, 1f);
        // Runs the after-extract event too, so what mods draw on top of the screen lands in the
        // same frame.
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.afterExtract(container).invoker().afterExtract(container, frame, 0, 0, 1f);
        frame.texts.forEach(text -> System.out.println("[screen] drawn: " + text));
        // Finds the screen's top-left corner from its width and its height less the space the rows
        // use. For example, width 400, height 300 and 6 rows give left 112 and top (300 - 114 -
        // 108) / 2 = 39.
        int left = (container.width - 176) / 2, top = (container.height - 114 - container.menu.getRowCount() * 18) / 2;
        for (var slot : container.menu.slots) {
            if (slot.getItem().isEmpty()) continue;
            var lore = slot.getItem().get(DataComponents.LORE);
            int x = left + slot.x + 8, y = top + slot.y + 8;
            // A slot is outlined when any filled rectangle, read as x0, y0, x1, y1 with the far
            // edges excluded, contains the slot's centre, which is 8 pixels inside its corner.
            boolean outlined = frame.fills.stream().anyMatch(f -> f[0] <= x && x < f[2] && f[1] <= y && y < f[3]);
            System.out.println("[screen] " + slot.index + ": " + slot.getItem().getHoverName().getString()
                    + (lore == null ? "" : String.join("", lore.lines().stream().map(l -> " | " + l.getString()).toList()))
                    + (outlined ? " (outlined)" : ""));
        }
    }

    /** Whether the open screen takes clicks on the overlays: the chat or the player's inventory. */
    private static boolean overlayScreen() {
        return mc.gui.screen() instanceof net.minecraft.client.gui.screens.ChatScreen
                || mc.gui.screen() instanceof net.minecraft.client.gui.screens.inventory.InventoryScreen;
    }

    /** One frame with the mouse where it is: the player's inventory with the overlays over it, else the HUD. */
    private static net.minecraft.client.gui.GuiGraphicsExtractor frame() {
        int scale = mc.getWindow().getGuiScale();
        // Mouse positions are in window pixels and frames in GUI pixels; with scale 2, a mouse at
        // x 301 is at GUI x 150.
        int x = (int) mc.mouseHandler.xpos() / scale, y = (int) mc.mouseHandler.ypos() / scale;
        if (!(mc.gui.screen() instanceof net.minecraft.client.gui.screens.inventory.InventoryScreen inventory)) {
            mc.gui.extractRenderState(DeltaTracker.ONE, true, true);
            // Outside the inventory the HUD's own extractor is returned, so callers reading it
            // later see whatever the next extraction leaves there.
            return mc.gui.hud;
        }
        var frame = new net.minecraft.client.gui.GuiGraphicsExtractor();
        inventory.extractRenderState(frame, x, y, 1f);
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.afterExtract(inventory).invoker().afterExtract(inventory, frame, x, y, 1f);
        return frame;
    }

    /** Moves the mouse onto the first text drawn that is this one, else the last that holds it (the overlays draw after the chat). */
    private static boolean pointAt(String text) {
        var frame = frame();
        int i = frame.texts.indexOf(text);
        // Only searched when no exact match was found; walks from the last text back, so the
        // latest drawn text holding it wins.
        for (int j = frame.texts.size() - 1; i < 0 && j >= 0; j--) if (frame.texts.get(j).contains(text)) i = j;
        if (i < 0) return false;
        int scale = mc.getWindow().getGuiScale();
        // Puts the mouse one GUI pixel inside the text's drawn place. With scale 2 and place (10,
        // 20), the mouse goes to (22, 42).
        mc.mouseHandler.setPos((frame.places.get(i)[0] + 1) * scale, (frame.places.get(i)[1] + 1) * scale);
        return true;
    }

    /** Presses the shown button of a chest screen with this text, as a left click on it does. */
    private static boolean pressButton(ContainerScreen menu, String text) {
        for (var widget : net.fabricmc.fabric.api.client.screen.v1.Screens.getWidgets(menu)) {
            if (!(widget instanceof net.minecraft.client.gui.components.Button button) || !button.visible
                    || !button.getMessage().getString().equals(text)) continue;
            var click = new net.minecraft.client.input.MouseButtonEvent(button.getX() + 1, button.getY() + 1, new net.minecraft.client.input.MouseButtonInfo(0, 0));
            // The mods' click event can veto the press; either way the button counts as found, so
            // click does not try other targets.
            if (net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents.allowMouseClick(menu).invoker().allowMouseClick(menu, click)) button.onPress();
            return true;
        }
        return false;
    }

    /** Clicks the newest chat line holding the text, running its click command as the game does. */
    private static void clickChat(String text) {
        var messages = mc.gui.getChat().messages;
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (!messages.get(i).getString().contains(text)) continue;
            // Prefers the run command on the part that holds the text itself; if there is none,
            // any run command in the same line is used.
            var command = messages.get(i).visit((style, part) ->
                    style.getClickEvent() instanceof ClickEvent.RunCommand run && part.contains(text)
                            ? java.util.Optional.of(run.command()) : java.util.Optional.<String>empty(), net.minecraft.network.chat.Style.EMPTY);
            if (command.isEmpty()) command = messages.get(i).visit((style, part) ->
                    style.getClickEvent() instanceof ClickEvent.RunCommand run ? java.util.Optional.of(run.command()) : java.util.Optional.<String>empty(),
                    net.minecraft.network.chat.Style.EMPTY);
            // A matching line without a run command is passed over, and the search goes on to
            // older lines.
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
        // Compared by identity, so a new action bar component prints even when its text equals the
        // last one.
        if (mc.gui.overlayMessage != actionbar) {
            actionbar = mc.gui.overlayMessage;
            System.out.println("[actionbar] " + actionbar.getString());
        }
        // Title and subtitle print together whenever either changes, with an empty part where one
        // is null.
        if (!Objects.equals(mc.gui.title, title) || !Objects.equals(mc.gui.subtitle, subtitle)) {
            title = mc.gui.title;
            subtitle = mc.gui.subtitle;
            System.out.println("[title] " + (title == null ? "" : title.getString()) + (subtitle == null ? "" : " / " + subtitle.getString()));
        }
        // Compared by identity, so reopening an equal screen still prints its title, and a close
        // prints "closed".
        if (mc.gui.screen() != screen) {
            screen = mc.gui.screen();
            System.out.println("[screen] " + (screen == null ? "closed" : mc.gui.screen().getTitle().getString()));
        }
        var toasts = mc.getToastManager().toasts;
        while (toastSeen < toasts.size()) {
            var toast = toasts.get(toastSeen++);
            System.out.println("[toast] " + toast.title().getString() + (toast.message() == null ? "" : " / " + toast.message().getString()));
        }
        // Links the game asked the platform to open, each printed once.
        var opened = net.minecraft.Util.getPlatform().opened;
        while (openedSeen < opened.size()) System.out.println("[browser] " + opened.get(openedSeen++));
        while (backend != null && backendSeen < backend.requests.size()) System.out.println("[backend] " + backend.requests.get(backendSeen++));
        ClientPacketListener connection = mc.getConnection();
        // Before any world is joined there may be no connection, so sent packets are only reported
        // once one exists.
        if (connection == null) return;
        while (sentSeen < connection.sent.size()) System.out.println("[sent] " + connection.sent.get(sentSeen++));
    }
}
