// Stand-in for Minecraft's pose stack: the transforms (moves and scales) the next draws are placed with.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;

public class PoseStack {
    private final Deque<Matrix4f> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Matrix4f());
    }

    public void pushPose() { poses.push(new Matrix4f(poses.peek())); }

    public void popPose() { poses.pop(); }

    public void translate(double x, double y, double z) { poses.peek().translate((float) x, (float) y, (float) z); }

    public void scale(float x, float y, float z) { poses.peek().scale(x, y, z); }

    /** The current transform. */
    public Matrix4f pose() { return poses.peek(); }
}
