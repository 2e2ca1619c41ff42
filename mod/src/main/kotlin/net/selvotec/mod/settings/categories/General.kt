/*
 * Declares the General category's entries, with two init blocks that add a Cloud Sync button and
 * group headings between them. Kotlin runs property initializers and init blocks in the order
 * written, so moving an init block moves what it adds relative to the entries around it.
 */
package net.selvotec.mod.settings.categories

import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.config.Category
import net.selvotec.mod.config.EntriesBuilder.Companion.literal
import net.selvotec.mod.guis.CloudSyncGui

object General : Category("General") {
    override val description = "Settings that are not about one feature: Cloud Sync, new settings, the hub chunk cache and Fast AOTV."

    var disableNewSettings: Boolean by boolean(false) {
        name = literal("Disable New Settings")
        description = literal("New features that can be switched off start off after an update. What's New lists them.")
    }

    init {
        button {
            title = "Open Cloud Sync"
            text = "Open Cloud Sync"
            description = "Opens the Cloud Sync window: upload, download, compare, Auto Sync, the backups on this PC and Reset Data. Set your SBO key with /sbokey first."
            // The click does not open the window itself; it hands CloudSyncGui.open to mc.schedule
            // to run later.
            onClick { SBOKotlin.mc.schedule { CloudSyncGui.open() } }
        }
        sub {
            title = "Hub Chunk Cache"
            description = "Keeps the chunks of the hub you have seen and shows them past the server's view distance."
        }
    }

    var hubChunkCache: Boolean by boolean(true) {
        name = literal("Hub Chunk Cache")
        description = literal("Keeps and shows the hub's chunks past the server's view distance.")
    }

    var chunkCacheWorkEverywhere: Boolean by boolean(false) {
        name = literal("Work Everywhere")
        description = literal("Keeps chunks in every area, not only the hub.")
        // The five chunk cache entries from here down each name hubChunkCache in depends, so all
        // of them hang on that one switch.
        depends(::hubChunkCache)
    }

    /**
     * Kept as an array of area names, one per element; the default holds the single area "hub".
     */
    var chunkCacheAreas: Array<String> by strings(arrayOf("hub")) {
        name = literal("Areas")
        description = literal("The areas whose chunks are kept, by their name, several in a line split by commas.")
        depends(::hubChunkCache)
    }

    var chunkCacheHubIslandOnly: Boolean by boolean(true) {
        name = literal("Hub Island Only")
        description = literal("Keeps only the chunks of the hub island itself.")
        depends(::hubChunkCache)
    }

    var chunkCacheRenderHubIslandOnly: Boolean by boolean(false) {
        name = literal("Show Hub Island Only")
        description = literal("Shows kept chunks only on the hub island.")
        depends(::hubChunkCache)
    }

    var chunkCacheAboveServerOnly: Boolean by boolean(false) {
        name = literal("Only Past Server View")
        description = literal("Shows kept chunks only while your render distance is above the server's 8 chunks.")
        depends(::hubChunkCache)
    }

    init {
        sub {
            title = "Fast AOTV"
        }
    }

    var fastAotv: Boolean by boolean(false) {
        name = literal("Fast AOTV")
        description = literal("Shorter delay between Aspect of the Void uses.")
    }

    /**
     * The range 2..4 bounds this entry's value, and the default 2 sits at its lower end; the entry
     * depends on fastAotv.
     */
    var fastAotvDelay: Int by int(2) {
        name = literal("Fast AOTV Delay")
        description = literal("Ticks between uses, at least 2.")
        range = 2..4
        depends(::fastAotv)
    }
}
