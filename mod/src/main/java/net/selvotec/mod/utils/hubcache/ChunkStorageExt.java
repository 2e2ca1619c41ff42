/*
 * Gives a chunk storage access to its ChunkSquare through one accessor.
 */
package net.selvotec.mod.utils.hubcache;

public interface ChunkStorageExt {
    ChunkSquare sbo_getStorageSquare();
}
