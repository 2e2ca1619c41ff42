// Stand-in for Minecraft's level: its dimension (height range, sky light), registries and light engine.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class Level {
    /**
     * Always the overworld's type, whatever level this is; the game's levels keep their own.
     */
    private final DimensionType dimensionType = DimensionType.OVERWORLD;
    private final RegistryAccess registryAccess = new RegistryAccess() {};

    public DimensionType dimensionType() { return dimensionType; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public int getMinY() { return dimensionType.minY(); }
    public int getMinSectionY() { return getMinY() >> 4; }
    public int getSectionsCount() { return dimensionType.height() >> 4; }
    public int getMaxSectionY() { return getMinSectionY() + getSectionsCount() - 1; }

    public abstract LevelLightEngine getLightEngine();
}
