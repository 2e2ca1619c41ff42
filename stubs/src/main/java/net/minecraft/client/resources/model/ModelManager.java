// Stand-in for Minecraft's model manager: item models by id. The game's own (minecraft:) models are
// loaded; any other id resolves to the missing model.
package net.minecraft.client.resources.model;

import net.minecraft.resources.Identifier;

public final class ModelManager {
    public static final Object MISSING_MODEL = new Object();

    public Object getItemModel(Identifier id) {
        return "minecraft".equals(id.namespace()) ? id : MISSING_MODEL;
    }
}
