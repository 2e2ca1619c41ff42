/*
 * Exposes a property reference to DataManager's pastDianaEventsData for passing around.
 */
package net.selvotec.mod.guis

import net.selvotec.mod.utils.data.DataManager

internal val pastDianaEventsDataProperty = DataManager::pastDianaEventsData
