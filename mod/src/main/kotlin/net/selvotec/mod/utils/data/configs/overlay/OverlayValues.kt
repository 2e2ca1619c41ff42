package net.selvotec.mod.utils.data.configs.overlay

/** Where an overlay stands on the screen and how big it is. */
data class OverlayValues(var x: Float, var y: Float, var scale: Float)

/** The overlays' places, by overlay name. */
class OverlayData {
    var overlays: MutableMap<String, OverlayValues> = mutableMapOf()
}
