package biz.evvifen.riffalong.pro

import android.content.Context
import android.content.SharedPreferences

import biz.evvifen.riffalong.BuildConfig

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import kotlin.math.max

/**
 * The free tier's song cap: a fixed number of adds per calendar month, counted as the user adds
 * and persisted locally. Pro users bypass it.
 */
object SongQuota {
    /**
     * init must run before any other member, or access throws.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Always reads false in release builds, whatever was stored.
     */
    var unlimitedForTesting: Boolean = false
        get() = BuildConfig.DEBUG && field
        set(value) { field = value }

    fun init(context: Context) {
        // Private to this app; the month counts and testing flag live here.
        prefs = context.getSharedPreferences("quota", Context.MODE_PRIVATE)
        // Restore the persisted testing override.
        unlimitedForTesting = prefs.getBoolean("debug.unlimited", false)
    }

    /** Testing-only switch: lifts the cap and persists the choice. A no-op in release builds. */
    fun allowUnlimitedForTesting(on: Boolean) {
        // Release builds never persist or enable the override.
        if (!BuildConfig.DEBUG) return
        prefs.edit().putBoolean("debug.unlimited", on).apply()
        unlimitedForTesting = on
    }

    private val month: String
        get() = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM"))

    /**
     * A new month yields a new key, so counting restarts at 0 without clearing old entries.
     */
    private val key: String
        get() = "songs.$month"

    /** Songs added this calendar month. */
    val usedThisMonth: Int
        get() = prefs.getInt(key, 0)

    /** Songs the free tier may still add this month; never below 0. */
    val remaining: Int
        get() = max(0, Pro.FREE_SONGS_PER_MONTH - usedThisMonth)

    /** Whether another song may be added right now: Pro, or quota (or the testing override) remains. */
    val canAdd: Boolean
        get() = ProStore.isPro.value || remaining > 0 || unlimitedForTesting

    /** Records one song addition against this month's quota. No-op for Pro users. */
    fun recordAdd() {
        // Pro adds are never counted, so lapsing Pro leaves this month's free quota intact.
        if (ProStore.isPro.value) return
        // The count may pass the cap, e.g. via the testing override; remaining then clamps 3 − 5
        // to 0.
        prefs.edit().putInt(key, usedThisMonth + 1).apply()
    }

    /** The first day of next month, i.e. when the free allowance resets. */
    val resetsOn: LocalDate
        get() = LocalDate.now().withDayOfMonth(1).plusMonths(1)
}
