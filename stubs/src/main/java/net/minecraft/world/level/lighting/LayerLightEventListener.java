// Stand-in for Minecraft's view of one light layer.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;
import org.jspecify.annotations.Nullable;

public interface LayerLightEventListener {
    @Nullable DataLayer getDataLayerData(SectionPos pos);

    int getLightValue(BlockPos pos);
}
