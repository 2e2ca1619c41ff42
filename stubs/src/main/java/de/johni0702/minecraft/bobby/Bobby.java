// Stand-in for the Bobby mod, which keeps chunks past the server's view itself: its instance and its on/off
// switch (system property bobby.enabled, on unless set to false; the host may flip it).
package de.johni0702.minecraft.bobby;

public final class Bobby {
    private static final Bobby INSTANCE = new Bobby();
    public boolean enabled = !"false".equals(System.getProperty("bobby.enabled"));

    public static Bobby getInstance() { return INSTANCE; }

    public boolean isEnabled() { return enabled; }
}
