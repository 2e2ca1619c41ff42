// Stand-in for Minecraft's data fixer type references: the kinds of saved data a fixer upgrades.
package net.minecraft.util.datafix.fixes;

public final class References {
    public static final String ITEM_STACK = "item_stack";

    private References() {
    }
}
