package net.selvotec.mod.utils.accessors;

/** Implemented on {@code PlayerTabOverlay} by PlayerTabOverlayVisibleMixin. */
public interface TabListAccessor {
    boolean sbo$isVisible();
}
