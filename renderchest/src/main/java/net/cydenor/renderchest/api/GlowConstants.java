package net.cydenor.renderchest.api;

/**
 * Control over the glow effect can be achieved through two constants, {@link #NO_GLOW} and {@link #REMOVE_GLOW}.
 */
public final class GlowConstants {
    /**
     * If returned, there is no glow in this instance.
     * <p>Defaults to {@code 0}
     */
    public static final int NO_GLOW = 0;

    /**
     * If returned, any base glow colour will be completely removed.
     * <p>Defaults to {@code 0x7FFFFFFF}
     */
    public static final int REMOVE_GLOW = 0x7FFFFFFF;

	private GlowConstants() {
	}
}
