package net.selvotec.mod.profileviewer

import com.mojang.serialization.Dynamic
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import net.minecraft.SharedConstants
import net.minecraft.core.component.DataComponents
import net.minecraft.nbt.ByteTag
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.DoubleTag
import net.minecraft.nbt.IntTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.LongTag
import net.minecraft.nbt.NbtOps
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.resources.Identifier
import net.minecraft.util.datafix.DataFixers
import net.minecraft.util.datafix.fixes.References
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.component.CustomData
import net.minecraft.world.item.component.TooltipDisplay
import net.selvotec.mod.SBOKotlin

/**
 * Builds real [ItemStack]s for profile-viewer items.
 *
 * Each [DisplayItem] is written as legacy item NBT and run through the data
 * fixers up to the current data version, then parsed with the item stack codec.
 */
internal object DisplayItemStacks {
    /** The data version of the legacy item NBT written by [legacyTag]. */
    private const val LEGACY_VERSION = 99

    /**
     * Builds a single item of the given id, optionally with a skull texture,
     * an item model, an enchant glint and a dye color.
     */
    fun icon(
        item: String,
        texture: String? = null,
        model: String? = null,
        glint: Boolean = false,
        color: Int? = null,
    ): BuiltItem? {
        val level = SBOKotlin.mc.level ?: return null
        val registries = level.registryAccess() ?: return null
        val components = CompoundTag()

        texture?.let {
            components.put(
                "minecraft:profile",
                CompoundTag().apply {
                    put("properties", ListTag().apply {
                        add(
                            CompoundTag().apply {
                                putString("name", "textures")
                                putString("value", it)
                            },
                        )
                    })
                },
            )
        }
        if (glint) components.putBoolean("minecraft:enchantment_glint_override", true)
        color?.let { components.putInt("minecraft:dyed_color", it) }

        val tag = CompoundTag().apply {
            putString("id", item)
            putInt("count", 1)
            put("components", components)
        }

        // Yields null when the codec rejects the tag, for example an unknown item id.
        val stack = ItemStack.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag)
            .result()
            .orElse(null)
            ?: return null
        // An unparsable model id gives null rather than failing the item.
        val itemModel = model?.let { Identifier.tryParse(it) }
        return BuiltItem(stack, itemModel)
    }

    private val MISSING_MODEL = Identifier.fromNamespaceAndPath("sbo", "no_such_model")

    /**
     * Whether a loaded item model exists for this id, i.e. it does not resolve
     * to the same model as an id that is known to be missing.
     */
    fun hasModel(id: Identifier): Boolean {
        val models = SBOKotlin.mc.modelManager
        // Unknown ids resolve to the same fallback model as an id that is known to be missing, so
        // equality with that fallback means no real model.
        return models.getItemModel(id) != models.getItemModel(MISSING_MODEL)
    }

    /**
     * A single worker thread runs groups in array order and never builds two items at once. It is
     * a daemon so it cannot keep the JVM alive.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "SBO item builder").apply { isDaemon = true }
    }

    private val calls = AtomicInteger()

    /** Minimum time between progress ticks while building. */
    private val PROGRESS_NANOS = TimeUnit.MILLISECONDS.toNanos(50)

    /**
     * Builds every item in [groups] that is not built yet, in the background,
     * and calls [onBuilt] on the client thread whenever progress was made and
     * after each group is done.
     *
     * A newer call supersedes an older one, whose remaining builds are then
     * skipped.
     */
    fun prepare(
        vararg groups: List<DisplayItem>,
        onBuilt: () -> Unit,
    ) {
        val call = calls.incrementAndGet()
        for (group in groups) {
            // This filter runs on the calling thread. A group with nothing left to build gets its
            // callback right away, synchronously, instead of through the worker.
            val pending = group.filter { it.built == null }
            if (pending.isEmpty()) {
                onBuilt()
            } else {
                worker.execute {
                    var shownAt = System.nanoTime()
                    for (item in pending) {
                        // A newer prepare call bumps the counter, so this task stops as soon as it
                        // sees a different value; its remaining items are left unbuilt and its
                        // final callback is skipped.
                        if (calls.get() != call) return@execute
                        // The item can already have been built by an earlier queued task from an
                        // older call or another group sharing it, since all tasks run in
                        // submission order on one thread.
                        if (item.built != null) continue
                        val built = runCatching { build(item) }
                        built.exceptionOrNull()?.let { SBOKotlin.logger.warn("[SBO] Could not build item ${item.name}: ${it.message}") }
                        item.built = built.getOrNull()
                        // Set both when build returns null (no world, codec rejection) and when it
                        // throws.
                        item.failed = item.built == null
                        val now = System.nanoTime()
                        // Progress ticks are throttled: with items taking 10 ms each, roughly
                        // every fifth item posts a callback rather than every one.
                        if (now - shownAt >= PROGRESS_NANOS) {
                            shownAt = now
                            SBOKotlin.mc.execute { onBuilt() }
                        }
                    }
                    // Always posts once when a group finishes, so the last items are shown even if
                    // no progress tick fired after them.
                    SBOKotlin.mc.execute { onBuilt() }
                }
            }
        }
    }

    private fun build(item: DisplayItem): BuiltItem? {
        val level = SBOKotlin.mc.level ?: return null
        val registries = level.registryAccess() ?: return null

        // Upgrades the legacy NBT from LEGACY_VERSION to the running data version before the
        // component-based codec can read it.
        val fixed = DataFixers.getDataFixer().update(
            References.ITEM_STACK,
            Dynamic(NbtOps.INSTANCE, legacyTag(item)),
            LEGACY_VERSION,
            SharedConstants.getCurrentVersion().dataVersion().version(),
        )

        val stack = ItemStack.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), fixed.value)
            .result()
            .orElse(null)
            ?: return null

        // Replaces any custom data the fixer produced with the item's extra attributes.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(compound(item.extraAttributes)))
        stack.set(DataComponents.TOOLTIP_DISPLAY, HIDDEN)
        if (item.glint) stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)

        val model = item.itemModel?.let { Identifier.tryParse(it) }
        return BuiltItem(stack, model)
    }

    /** Tooltip parts hidden on built stacks. */
    private val HIDDEN: TooltipDisplay by lazy {
        TooltipDisplay(false, linkedSetOf(
            DataComponents.ATTRIBUTE_MODIFIERS,
            DataComponents.ENCHANTMENTS,
            DataComponents.UNBREAKABLE,
            DataComponents.DYED_COLOR,
            DataComponents.STORED_ENCHANTMENTS,
            DataComponents.TRIM,
        ))
    }

    private fun legacyTag(item: DisplayItem): CompoundTag = CompoundTag().apply {
        // Id and damage are truncated to shorts; values outside the short range wrap.
        putShort("id", item.id.toShort())
        putShort("Damage", item.damage.toShort())
        // Count is stored as a byte, so it is clamped: 200 becomes 127, and 0 or negative becomes
        // 1.
        putByte("Count", item.count.coerceIn(1, 127).toByte())
        put(
            "tag",
            CompoundTag().apply {
                put(
                    "display",
                    CompoundTag().apply {
                        putString("Name", item.name)
                        put("Lore", ListTag().apply { for (line in item.lore) add(StringTag.valueOf(line)) })
                        item.color?.let { putInt("color", it) }
                    },
                )
                item.texture?.let {
                    put("SkullOwner", CompoundTag().apply {
                        putString("Id", "00000000-0000-0000-0000-000000000000")
                        put("Properties", CompoundTag().apply {
                            put("textures", ListTag().apply {
                                add(CompoundTag().apply { putString("Value", it) })
                            })
                        })
                    })
                }
            },
        )
    }

    /**
     * Converts the item's extra attributes to an NBT compound.
     *
     * Values are written by their JSON type: strings stay strings, booleans
     * become bytes, integers ints (or longs when out of int range), decimals
     * doubles; nulls are dropped.
     */
    private fun compound(attributes: JsonObject): CompoundTag {
        val tag = CompoundTag()
        for ((key, value) in attributes) toTag(value)?.let { tag.put(key, it) }
        return tag
    }

    private fun toTag(json: JsonElement): Tag? = when (json) {
        is JsonNull -> null
        is JsonObject -> compound(json)
        is JsonArray -> ListTag().apply { for (e in json) toTag(e)?.let { add(it) } }
        is JsonPrimitive -> when {
            json.isString -> StringTag.valueOf(json.content)
            json.booleanOrNull != null -> ByteTag.valueOf(json.booleanOrNull!!)
            // Whole numbers fit into ints when possible: 5 becomes IntTag, 3000000000 becomes
            // LongTag.
            json.longOrNull != null -> json.longOrNull!!.let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) IntTag.valueOf(it.toInt()) else LongTag.valueOf(it) }
            // Checked after longs, so only non-whole numbers such as 2.5 become doubles.
            json.doubleOrNull != null -> DoubleTag.valueOf(json.doubleOrNull!!)
            else -> null
        }
    }
}
