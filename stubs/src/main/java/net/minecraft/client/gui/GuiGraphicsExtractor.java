// Stand-in for Minecraft's GUI draw-state collector: nothing is drawn, the text asked for is recorded.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    public final List<String> texts = new ArrayList<>();
    /** Where each text was drawn on the screen (the pose applied), as {x, y}, by its place in texts. */
    public final List<float[]> places = new ArrayList<>();

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        place(x, y);
        texts.add(text);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        place(x, y);
        texts.add(text.getString());
    }

    private void place(int x, int y) {
        org.joml.Vector2f at = pose.transformPosition(x, y, new org.joml.Vector2f());
        places.add(new float[] {at.x, at.y});
    }

    /** Each text drawn as laid-out text, with its styles, by its place in texts. */
    public final Map<Integer, FormattedCharSequence> sequences = new HashMap<>();

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        sequences.put(texts.size(), text);
        place(x, y);
        texts.add(text.text());
    }

    /** Each rectangle filled, as {x1, y1, x2, y2}. */
    public final List<int[]> fills = new ArrayList<>();

    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills.add(new int[] {x1, y1, x2, y2});
    }

    private final org.joml.Matrix3x2fStack pose = new org.joml.Matrix3x2fStack(16);

    public org.joml.Matrix3x2fStack pose() { return pose; }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void item(net.minecraft.world.item.ItemStack stack, int x, int y) {
    }

    public void blit(com.mojang.blaze3d.pipeline.RenderPipeline pipeline, net.minecraft.resources.Identifier texture, int x, int y,
                     float u, float v, int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
    }
}
