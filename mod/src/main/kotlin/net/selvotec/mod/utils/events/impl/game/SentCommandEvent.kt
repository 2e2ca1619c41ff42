/*
 * Carries one command's text as content for event listeners.
 */
package net.selvotec.mod.utils.events.impl.game

class SentCommandEvent(val content: String)
