/*
 * Carries an entity and the client level it was loaded into.
 */
package net.selvotec.mod.utils.events.impl.entity

import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.world.entity.Entity

class EntityLoadEvent(val entity: Entity, val world: ClientLevel)
