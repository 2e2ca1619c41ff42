package net.selvotec.mod.utils.hubcache;

/**
 * Turns fake-light handling on or off for a chunk column.
 */
public interface FakeLightColumnsExt {
    void sbo_enableFakeColumn(long chunkColPos);
    void sbo_disableFakeColumn(long chunkColPos);
}
