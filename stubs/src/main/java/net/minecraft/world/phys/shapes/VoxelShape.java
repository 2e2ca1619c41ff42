// Stand-in for Minecraft's block shape: the boxes it is made of, in block coordinates.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = boxes; }

    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        for (AABB box : boxes) consumer.consume(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }
}
