// Stand-in for Minecraft's light engine of a level: its block and sky layers, the light sections (one below
// and one above the level's sections) and the chunk columns whose light is on.
package net.minecraft.world.level.lighting;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import org.jspecify.annotations.Nullable;

public class LevelLightEngine {
    private final int minLightSection;
    private final int maxLightSection;
    private final LightEngine blockEngine = new LightEngine();
    private final @Nullable LightEngine skyEngine;
    private final Set<Long> lightOn = new HashSet<>();

    public LevelLightEngine(Level level) {
        this.minLightSection = level.getMinSectionY() - 1;
        this.maxLightSection = level.getMaxSectionY() + 2;
        this.skyEngine = level.dimensionType().hasSkyLight() ? new LightEngine() : null;
    }

    /** The lowest light section. */
    public int getMinLightSection() { return minLightSection; }

    /** One past the highest light section. */
    public int getMaxLightSection() { return maxLightSection; }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        if (layer == LightLayer.BLOCK) return blockEngine;
        return skyEngine != null ? skyEngine : LightLayerDummy.INSTANCE;
    }

    public void queueSectionData(LightLayer layer, SectionPos pos, @Nullable DataLayer data) {
        LightEngine engine = layer == LightLayer.BLOCK ? blockEngine : skyEngine;
        if (engine != null) engine.queueSectionData(pos.asLong(), data);
    }

    public void setLightEnabled(ChunkPos pos, boolean enabled) {
        long column = SectionPos.getZeroNode(pos.x(), pos.z());
        if (enabled) lightOn.add(column);
        else lightOn.remove(column);
    }

    public boolean lightOnInColumn(long columnPos) { return lightOn.contains(columnPos); }

    /** The listener of a layer the dimension does not have: no light data anywhere. */
    private enum LightLayerDummy implements LayerLightEventListener {
        INSTANCE;

        @Override public @Nullable DataLayer getDataLayerData(SectionPos pos) { return null; }
        @Override public int getLightValue(net.minecraft.core.BlockPos pos) { return 0; }
    }
}
