/*
 * Marker event with no data; listeners learn only that it fired.
 */
package net.selvotec.mod.utils.events.impl.game

class SentMessageEvent
