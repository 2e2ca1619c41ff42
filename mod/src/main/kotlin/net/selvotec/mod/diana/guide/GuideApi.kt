package net.selvotec.mod.diana.guide

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import net.selvotec.mod.diana.guide.menus.KnownPet
import net.selvotec.mod.diana.guide.menus.PetReader
import net.selvotec.mod.profileviewer.ViewedProfile
import net.selvotec.mod.utils.time.TimeUtil

/**
 * Guide data read from a viewed profile. Everything stays null or empty
 * until [update] has run once.
 */
object GuideApi {
  @Volatile
  var dataAt: Long? = null
    private set

  @Volatile
  var bestiary: Map<String, Int>? = null
    private set

  @Volatile
  var perks: Map<String, Int>? = null
    private set

  @Volatile
  var tracking: Map<String, Double>? = null
    private set

  @Volatile
  var skills: Map<String, Int>? = null
    private set

  @Volatile
  var profilePets: List<KnownPet> = emptyList()
    private set

  @Volatile
  var profileActivePet: Int? = null
    private set

  @Volatile
  var loaded: Boolean = false
    private set

  /** Profile pets merged through [PetReader], null when no profile has been read yet. */
  val pets: List<KnownPet>?
    get() = if (loaded) PetReader.merged(profilePets, profileActivePet, dataAt).pets else null

  /** Total Magical Power, null until a load has landed. */
  @Volatile
  var magicalPower: Int? = null
    private set

  /** Takes the guide reads from one profile and marks the data as loaded. */
  fun update(profile: ViewedProfile) {
    val diana = profile.stats["diana"]?.get("")
    bestiary = levels(diana?.get("dianaBestiary"))
    perks = levels(diana?.get("dianaPerks"))
    tracking = profile.tracking?.sources?.associate { it.id to it.value }
    skills = profile.general?.skills?.mapValues { (_, skill) -> skill.level }
    val (pets, active) = GearScan.pets(profile.items)
    profilePets = pets
    profileActivePet = active
    magicalPower = profile.general?.magicalPower
    // When the profile carries no timestamp, the time of this update is used, so fresher always
    // has a time to compare.
    dataAt = profile.dataAt ?: TimeUtil.currentTimeMillis()
    // Set last: every field is volatile, so a reader that sees loaded as true also sees all the
    // values written above it.
    loaded = true
  }

  /** True when the profile data is newer than [menuReadAt], or no menu read time is given. */
  fun fresher(menuReadAt: Long?): Boolean {
    val at = dataAt ?: return false
    // Equal times do not count as fresher, so a menu read at the same millisecond wins.
    return menuReadAt == null || at > menuReadAt
  }

  private fun levels(value: JsonElement?): Map<String, Int>? {
    // A missing or non-object value gives null rather than an empty map, and entries that are not
    // integers are dropped.
    val root = value as? JsonObject ?: return null
    return root.entries.mapNotNull { (key, element) ->
      (element as? JsonPrimitive)?.intOrNull?.let { key to it }
    }.toMap()
  }
}
