// Stand-in for Minecraft's collector of world draws: nothing is drawn, each submit is kept as a line of text
// (a text with its colour and strikethrough).
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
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

    public void submitLine(Vec3 from, Vec3 to, int argb) {
        submitted.add("line " + at(from) + " -> " + at(to) + String.format(" #%08x", argb));
    }
}
