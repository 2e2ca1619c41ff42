// Stand-in for Minecraft's engine of one light layer (block or sky): the light data of each section the
// server sent. Nothing is computed; the client shows the server's light.
package net.minecraft.world.level.lighting;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;
import org.jspecify.annotations.Nullable;

public class LightEngine implements LayerLightEventListener {
    private final Map<Long, DataLayer> sections = new HashMap<>();

    public void queueSectionData(long sectionPos, @Nullable DataLayer data) {
        if (data == null) sections.remove(sectionPos);
        else sections.put(sectionPos, data);
    }

    @Override
    public @Nullable DataLayer getDataLayerData(SectionPos pos) {
        return sections.get(pos.asLong());
    }

    @Override
    public int getLightValue(BlockPos pos) {
        DataLayer layer = getDataLayerData(SectionPos.of(pos));
        return layer == null ? 0 : layer.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }
}
