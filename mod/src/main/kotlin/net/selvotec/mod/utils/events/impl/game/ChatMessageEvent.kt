/*
 * Wraps a received chat Component; Register and DianaEvents read its message.
 */
package net.selvotec.mod.utils.events.impl.game

import net.minecraft.network.chat.Component

class ChatMessageEvent(val message: Component)
