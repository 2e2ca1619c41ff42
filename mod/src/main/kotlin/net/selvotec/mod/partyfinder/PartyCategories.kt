package net.selvotec.mod.partyfinder

import java.util.concurrent.TimeUnit

import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.partyfinder.api.CategoriesData
import net.selvotec.mod.partyfinder.api.CategoryDef
import net.selvotec.mod.partyfinder.api.ItemChoice
import net.selvotec.mod.partyfinder.api.PartyFinderApi
import net.selvotec.mod.partyfinder.api.StatDef

object PartyCategories {
    private val MAX_AGE_NANOS = TimeUnit.MINUTES.toNanos(10)
    private val FAILED_RECENTLY_NANOS = TimeUnit.MINUTES.toNanos(1)

    /** Latest loaded categories data, null until it is loaded. */
    @Volatile
    var data: CategoriesData? = null
        private set

    /**
     * These fields are only read and written inside synchronized(this).
     */
    private var loadedAtNanos: Long? = null
    private var loading = false
    private val waiting = mutableListOf<(CategoriesData?) -> Unit>()

    @Volatile
    private var failedAtNanos: Long? = null

    val failedRecently: Boolean
        get() {
            val failed = failedAtNanos ?: return false
            // This stays true for one minute after a failure, and use() clears it sooner.
            return System.nanoTime() - failed < FAILED_RECENTLY_NANOS
        }

    /** Version of the loaded data (`null` before the first successful load). */
    val version: String?
        get() = data?.version

    /**
     * Returns the category catalogue. Already fetched and fresher than 10 min -> synchronous
     * callback; otherwise one fetch (all waiters share it, even when it fails) and a
     * delivery. Failure delivers the previously loaded data, which may be null.
     */
    fun get(
        force: Boolean = false,
        callback: (CategoriesData?) -> Unit,
    ) {
        synchronized(this) {
            val cached = data
            if (!force && cached != null) {
                // A missing load time counts as stale. Data loaded 9 minutes ago is served from
                // the cache, while data loaded 11 minutes ago is fetched again.
                val fresh = loadedAtNanos?.let { System.nanoTime() - it < MAX_AGE_NANOS } ?: false
                if (fresh) {
                    // This callback runs while the lock is held, so it should not block.
                    callback(cached)
                    return
                }
            }

            waiting.add(callback)
            // Only the first caller past the cache check starts a fetch. Later callers just queue
            // and get the same result.
            if (loading) return
            loading = true
        }

        PartyFinderApi.categories(
            { error ->
                SBOKotlin.logger.warn("[SBO] Party categories not loaded: ${error.code} ${error.message}")
                failedAtNanos = System.nanoTime()
                // On failure waiters get whatever was loaded before, which may be stale or null.
                finish(data)
            },
            {
                use(it)
                finish(it)
            },
        )
    }

    private fun finish(result: CategoriesData?) {
        val callbacks =
            synchronized(this) {
                loading = false
                // The queue is copied and cleared under the lock, but callbacks run outside it. A
                // callback that calls get() therefore queues a new fetch instead of joining this
                // one.
                waiting.toList().also { waiting.clear() }
            }
        callbacks.forEach { it(result) }
    }

    /** Adopts [loaded] as the active data. */
    fun use(loaded: CategoriesData) {
        synchronized(this) {
            data = loaded
            loadedAtNanos = System.nanoTime()
            failedAtNanos = null
        }
    }

    /** Categories of the catalogue, empty until it is loaded. */
    val categories: List<CategoryDef>
        get() = data?.categories.orEmpty()

    fun stat(id: String): StatDef? = data?.stats?.firstOrNull { it.id == id }

    /** Item choice of a stat, looked up in all category and subcategory requirements. */
    fun choice(
        statId: String,
        id: String,
    ): ItemChoice? =
        categories
            .asSequence()
            .flatMap { category ->
                category.reqs.asSequence() +
                    category.subcategories.asSequence().flatMap { it.reqs.asSequence() }
            }.filter { it.stat == statId }
            .flatMap { it.choices.asSequence() }
            .firstOrNull { it.id == id }

    /** Category by id (case-insensitive). */
    fun category(id: String): CategoryDef? = data?.categories?.firstOrNull { it.id.equals(id.trim(), true) }

    /**
     * Resolves a party type and sub type against the catalogue. `"all"` with more than one
     * subcategory gives a target without subcategory and [PartyTarget.unknown] = `true`; a sub type
     * that matches no subcategory falls back to the first subcategory.
     */
    fun target(
        partyType: String,
        subType: String = "",
    ): PartyTarget? {
        val category = category(partyType) ?: return null

        // With a single subcategory "all" is not treated specially and resolves like any other sub type.
        if (subType.trim().equals("all", true) && category.subcategories.size > 1) {
            return PartyTarget(category, null, true)
        }

        // With no subcategories at all, sub is null.
        val sub =
            category.subcategories.firstOrNull { it.id.equals(subType.trim(), true) }
                ?: category.subcategories.firstOrNull()

        return PartyTarget(category, sub)
    }
}
