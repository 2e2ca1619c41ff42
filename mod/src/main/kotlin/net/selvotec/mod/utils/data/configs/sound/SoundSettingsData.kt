/*
 * Holds one sound name and one volume per drop or mob as plain mutable properties, paired by a
 * shared prefix such as lowHpSound with lowHpVolume. Every sound defaults to "" and every volume
 * to 1f, and nothing in the class checks or limits the values it is given.
 */
package net.selvotec.mod.utils.data.configs.sound

/** Which sound plays for each drop or mob ("" for none) and how loud. */
class SoundSettingsData {
    var bfSound = ""
    var bfVolume = 1f
    var chimSound = ""
    var chimVolume = 1f
    var coreSound = ""
    var coreVolume = 1f
    var lootingSound = ""
    var lootingVolume = 1f
    var miscDropSound = ""
    var miscDropVolume = 1f
    var relicSound = ""
    var relicVolume = 1f
    var stickSound = ""
    var stickVolume = 1f
    var stingerSound = ""
    var stingerVolume = 1f
    var woolSound = ""
    var woolVolume = 1f
    var brainFoodSound = ""
    var brainFoodVolume = 1f
    var chimeraSound = ""
    var chimeraVolume = 1f
    var daedalusStickSound = ""
    var daedalusStickVolume = 1f
    var manticoreSound = ""
    var manticoreVolume = 1f
    var minosRelicSound = ""
    var minosRelicVolume = 1f
    var miscSound = ""
    var miscVolume = 1f
    var rareDropSound = ""
    var rareDropVolume = 1f
    var lowHpSound = ""
    var lowHpVolume = 1f
    var cocoonSound = ""
    var cocoonVolume = 1f
    var kingSound = ""
    var kingVolume = 1f
    var mantiSound = ""
    var mantiVolume = 1f
    var sphinxSound = ""
    var sphinxVolume = 1f
}
