// Stand-in for Minecraft's current language: one instance, English.
package net.minecraft.locale;

public class Language {
    private static final Language INSTANCE = new Language();

    public static Language getInstance() { return INSTANCE; }
}
