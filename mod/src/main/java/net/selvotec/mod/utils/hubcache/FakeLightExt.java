/*
 * Lets a light engine take or drop a light layer per section position.
 */
package net.selvotec.mod.utils.hubcache;

import net.minecraft.world.level.chunk.DataLayer;

import org.jspecify.annotations.Nullable;

public interface FakeLightExt {
    void sbo_addFakeLight(long sectionPos, DataLayer layer);
    void sbo_removeFakeLight(long sectionPos);

    static @Nullable FakeLightExt get(@Nullable Object lightEngine) {
        // This gives null for any engine that lacks the extension, including a null engine.
        return lightEngine instanceof FakeLightExt ext ? ext : null;
    }
}
