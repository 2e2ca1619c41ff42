package net.selvotec.mod.utils.hubcache;

/**
 * Holds fake-light removals in a queue until they are flushed.
 */
public interface FakeLightQueueExt {
    void sbo_queueFakeLightRemoval(Runnable task);
    void sbo_flushFakeLightRemoval();
}
