// Stand-in for Minecraft's collector of world draws: nothing is drawn, each submit is kept as a line of text
// (a text with its colour and strikethrough, a box, a polygon, a line).
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SubmitNodeCollector {
    public final List<String> submitted = new ArrayList<>();

    public void submitText(Component text, Vec3 pos) {
        var style = text.getStyle();
        String look = (style.getColor() == null ? "" : " " + style.getColor().serialize()) + (style.isStrikethrough() ? " struck through" : "");
        submitted.add("text \"" + text.getString() + "\"" + look + " at " + at(pos));
    }

    private static String at(Vec3 pos) { return String.format("%.1f %.1f %.1f", pos.x, pos.y, pos.z); }

    public void submitBox(AABB box, int argb) {
        submitted.add("box " + at(new Vec3(box.minX, box.minY, box.minZ)) + " -> " + at(new Vec3(box.maxX, box.maxY, box.maxZ)) + String.format(" #%08x", argb));
    }

    /** A nametag drawn: its text, where it sits and its size, from the pose it was submitted with. */
    public record NameTag(Component text, Vec3 at, float size) {}

    public final List<NameTag> nameTags = new ArrayList<>();

    public void submitNameTag(PoseStack poseStack, Vec3 attachment, Component text) {
        org.joml.Vector3f at = poseStack.pose().transformPosition((float) attachment.x, (float) attachment.y, (float) attachment.z, new org.joml.Vector3f());
        NameTag tag = new NameTag(text, new Vec3(at.x, at.y, at.z), poseStack.pose().getScale(new org.joml.Vector3f()).y);
        nameTags.add(tag);
        submitted.add("nametag \"" + text.getString() + "\" at " + at(tag.at()) + String.format(" size %.2f", tag.size()));
    }

    /** A flat polygon filled, by its corners. */
    public void submitPolygon(List<Vec3> corners, int argb) {
        submitted.add("face " + String.join(" / ", corners.stream().map(SubmitNodeCollector::at).toList()) + String.format(" #%08x", argb));
    }

    public void submitLine(Vec3 from, Vec3 to, int argb) {
        submitted.add("line " + at(from) + " -> " + at(to) + String.format(" #%08x", argb));
    }
}
