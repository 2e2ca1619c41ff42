// Stand-in for the Minecraft client: the one instance, its world, player, connection, GUI and task queue.
// Nothing is drawn; the host drives it (ticks, joining worlds, stopping) and reads what it shows.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.phys.HitResult;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import org.jspecify.annotations.Nullable;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Gui gui;
    public final Font font = new Font();
    public final Options options = new Options();
    private final Window window = new Window();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    private final ToastManager toastManager = new ToastManager();
    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public @Nullable HitResult hitResult;
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode();
    public final FontManager fontManager = new FontManager();
    private final net.minecraft.client.resources.model.ModelManager modelManager = new net.minecraft.client.resources.model.ModelManager();
    public final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();
    private int missTime;
    /** Ticks before the use key may use an item again. */
    private int rightClickDelay;
    private @Nullable ClientPacketListener connection;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread thread = Thread.currentThread();
    private User user = User.offline(System.getProperty("sbo.player", "Steve"));

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
        this.gui = new Gui(this);
        fontManager.apply();
    }

    public net.minecraft.client.resources.model.ModelManager getModelManager() { return modelManager; }

    public static Minecraft getInstance() {
        return instance;
    }

    public net.minecraft.client.gui.screens.@Nullable Screen getScreen() {
        return gui.screen();
    }
    public net.minecraft.client.sounds.SoundManager getSoundManager() { return soundManager; }

    /** The frame timing; frames here are drawn between whole ticks. */
    public DeltaTracker getDeltaTracker() { return DeltaTracker.ONE; }

    public Window getWindow() {
        return window;
    }

    public boolean isWindowActive() {
        return true;
    }

    public ToastManager getToastManager() {
        return toastManager;
    }

    public User getUser() {
        return user;
    }

    /** The host signs in another account (the launcher's account switch). */
    public void setUser(User user) {
        this.user = user;
    }

    public @Nullable ClientPacketListener getConnection() {
        return connection;
    }

    /** Runs at once on the client thread, else at the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else schedule(task);
    }

    /** Always waits for the next tick. */
    public void schedule(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** The attack key: swings at what the crosshair is on, unless a missed swing is still cooling down. */
    public boolean startAttack() {
        return missTime <= 0 && player != null && hitResult != null;
    }

    /** The use key: the next use waits 4 ticks, and the held item is used (Fabric's use-item callback). */
    public void startUseItem() {
        rightClickDelay = 4;
        if (player != null) net.fabricmc.fabric.api.event.player.UseItemCallback.EVENT.invoker().interact(player, level, net.minecraft.world.InteractionHand.MAIN_HAND);
    }

    public int rightClickDelay() { return rightClickDelay; }

    public void runTick() {
        if (missTime > 0) missTime--;
        if (rightClickDelay > 0) rightClickDelay--;
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) break;
            task.run();
        }
        if (level != null) level.pollLightUpdates();
        if (player != null) player.tickCount++;
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        net.minecraft.client.gui.screens.Screen open = gui.screen();
        if (open != null) {
            open.tick();
            net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.afterTick(open).invoker().afterTick(open);
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Opens the connection to a server; the login packet then brings the first level. */
    public ClientPacketListener connect() {
        if (connection == null) {
            connection = new ClientPacketListener(this);
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, this);
        }
        return connection;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.invoker().afterLevelChange(this, level);
    }

    public void disconnect() {
        if (connection == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        connection = null;
        level = null;
        player = null;
    }

    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
    }
}
