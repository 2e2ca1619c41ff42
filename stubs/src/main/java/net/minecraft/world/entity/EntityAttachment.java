// Stand-in for Minecraft's entity attachment points (where a name tag sits).
package net.minecraft.world.entity;

public enum EntityAttachment {
    NAME_TAG
}
