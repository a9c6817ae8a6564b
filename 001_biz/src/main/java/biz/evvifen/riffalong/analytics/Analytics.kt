/*
 * Collects analytics events in memory and posts them in batches to a PostHog /batch/ endpoint.
 * start must run first. It loads or stores the install ID in SharedPreferences, decides whether
 * the pipeline is live, starts a 30-second flush loop on an IO scope and queues person properties.
 * The capture, setPersonProperties and identify methods build event objects that share one
 * ConcurrentLinkedQueue, and flushNow drains up to 200 of them per request. While the pipeline is
 * not live, nothing is queued; lines are printed only when the riffalong.debug property is set.
 */
package biz.evvifen.riffalong.analytics

import android.content.Context
import android.content.SharedPreferences

import biz.evvifen.riffalong.BuildConfig
import biz.evvifen.riffalong.net.Http

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object Analytics {
    /**
     * Setting this property also turns sending on in non-production builds, as checked in start.
     */
    val HOST: String get() = System.getProperty("riffalong.posthogHost") ?: "https://us.i.posthog.com"
    private val projectToken: String get() = BuildConfig.POSTHOG_PROJECT_TOKEN.trim()
    /**
     * Any os.name starting with "Windows" gives "windows"; every other system reports
     * "desktop_mac".
     */
    private val platform: String
        get() = if (System.getProperty("os.name").startsWith("Windows")) "windows" else "desktop_mac"
    private val queue = ConcurrentLinkedQueue<JsonElement>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Only in memory, so each experiment is reported again on the next launch.
     */
    private val viewed = HashSet<String>()
    private var prefs: SharedPreferences? = null
    private var live = false
    /**
     * Random until start swaps in the stored install ID, or saves this one if none is stored.
     */
    private var anonymous = UUID.randomUUID().toString()
    private var account: String? = null

    /** Turn the pipeline on. A `development` build stays off,
     *  unless `-Driffalong.posthogHost` is set. */
    fun start(context: Context, isPro: Boolean) {
        val store = context.getSharedPreferences("analytics", Context.MODE_PRIVATE).also { prefs = it }
        // The install ID is kept across launches.
        anonymous = store.getString("installId", null) ?: anonymous.also {
            store.edit().putString("installId", it).apply()
        }
        // Example: a debug build with a token but no host property gives live false, so events are
        // only printed.
        live = projectToken.isNotEmpty() &&
            (AppEnvironment.current == AppEnvironment.Production ||
                System.getProperty("riffalong.posthogHost") != null)
        // The loop has no exit and flushes every 30 seconds while the scope lives.
        if (live) scope.launch { while (true) { delay(30_000); flushNow() } }
        setPersonProperties(mapOf(
            "environment" to AppEnvironment.current.value,
            "platform" to platform,
            "plan" to if (isPro) "pro" else "free",
        ))
        // First-open is recorded once, on the first launch Riffalong sees.
        if (!store.getBoolean("firstOpened", false)) {
            store.edit().putBoolean("firstOpened", true).apply()
            capture(AnalyticsEvent.AppFirstOpened)
        }
    }

    fun capture(event: AnalyticsEvent, properties: Map<String, Any> = emptyMap()) =
        capture(event.value, properties)

    /**
     * Caller properties come first in the sum, so these standard keys override any caller key with
     * the same name.
     */
    fun capture(name: String, properties: Map<String, Any> = emptyMap()) =
        send(name, properties + mapOf(
            "environment" to AppEnvironment.current.value,
            "platform" to platform,
            "\$lib" to "riffalong-desktop",
            "\$lib_version" to "1.0.0",
        ))

    fun setPersonProperties(properties: Map<String, Any>) {
        if (!live) return printed("person ${describe(properties)}")
        queue.add(event("\$set", buildJsonObject {
            put("\$set", buildJsonObject { for ((k, v) in properties) put(k, primitive(v)) })
        }))
    }

    fun identify(accountId: String) {
        val id = accountId.lowercase()
        // The ID is lowercased before this check, so "ABC" after "abc" does nothing.
        if (account == id) return
        val before = anonymous
        account = id
        if (!live) return printed("identify $id")
        // event() reads account, which is already set, so distinct_id is the account and
        // $anon_distinct_id links the earlier anonymous ID.
        queue.add(event("\$identify", buildJsonObject { put("\$anon_distinct_id", before) }))
    }

    fun reset() {
        account = null
        anonymous = UUID.randomUUID().toString()
        // prefs is null until start runs; after that, the new ID replaces the stored install ID
        // for later launches.
        prefs?.edit()?.putString("installId", anonymous)?.apply()
        if (!live) printed("reset")
    }

    /** Reported once per experiment per run, however often it is looked up. */
    fun experimentViewed(experiment: String, variant: String) {
        // add returns false for an experiment already in the set, which blocks a second capture.
        if (!viewed.add(experiment)) return
        capture(AnalyticsEvent.ExperimentViewed, mapOf(
            "experiment" to experiment, "variant" to variant,
        ))
    }

    fun flush() {
        if (live) runCatching { flushNow() }
    }

    private fun send(name: String, properties: Map<String, Any>) {
        if (!live) return printed("$name ${describe(properties)}")
        queue.add(event(name, buildJsonObject {
            for ((k, v) in properties) put(k, primitive(v))
        }))
    }

    private fun event(name: String, properties: JsonElement): JsonObject = buildJsonObject {
        put("event", name)
        put("distinct_id", account ?: anonymous)
        put("timestamp", Instant.now().toString())
        put("properties", properties)
    }

    private fun flushNow() {
        val batch = ArrayList<JsonElement>()
        // poll returns null on an empty queue, which ends the loop. With 450 queued, this call
        // sends 200 and the rest wait.
        while (batch.size < 200) batch.add(queue.poll() ?: break)
        if (batch.isEmpty()) return
        val body = buildJsonObject {
            put("api_key", projectToken)
            put("batch", buildJsonArray { batch.forEach { add(it) } })
        }
        val request = Request.Builder()
            .url("$HOST/batch/")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // The batch has already left the queue. runCatching swallows any failed call, and the
        // response is closed unread.
        runCatching { Http.client.newCall(request).execute().close() }
    }

    /**
     * Strings and every other type are sent as their toString text.
     */
    private fun primitive(value: Any): JsonPrimitive = when (value) {
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }

    private fun printed(line: String) {
        if (System.getProperty("riffalong.debug") != null) println("Analytics: $line")
    }

    /**
     * Sorted keys make the debug line the same on every run for equal maps.
     */
    private fun describe(p: Map<String, Any>): String =
        p.keys.sorted().joinToString(" ") { "$it=${p[it]}" }
}
