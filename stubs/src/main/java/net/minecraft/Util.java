// Stand-in for Minecraft's platform helpers: a link opened in the browser is only recorded.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {
    }

    public static OS getPlatform() {
        return PLATFORM;
    }

    public static final class OS {
        public final List<String> opened = new ArrayList<>();

        public void openUri(String uri) {
            opened.add(uri);
        }
    }
}
