// Stand-in for Fabric Loader's mod container.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();

    /** A file of the mod, such as its fabric.mod.json. */
    Optional<Path> findPath(String file);
}
