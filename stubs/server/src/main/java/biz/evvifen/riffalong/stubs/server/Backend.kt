// Stands in for the app's backend (`riffalong.api`, the /v1/... endpoints) and its desktop update
// feed (`riffalong.updates`): sign-in by e-mailed code (the code is printed on stdout instead of
// mailed), the account, sign-out and deletion; Pro through Stripe, on sale but never paid (checkout
// and the customer portal are pages here that say so; me and sync always answer not paid);
// devices; catalog reports and profile, and what is computed from every account's reports:
// suggestions, recommended tabs, charts for videos and community edits; listening libraries.
// Its state is kept in the data folder.
package biz.evvifen.riffalong.stubs.server

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** The backend stand-in at [base], keeping its state in [data]. */
class Backend(private val data: File, private val base: String) {

    /** An account and everything it reported. Songs are keyed by [songKey]. */
    @Serializable
    class Account(
        val id: String,
        val email: String,
        var profile: JsonObject = JsonObject(emptyMap()),
        /** `{node_id, platform, name}` each. */
        val devices: MutableList<JsonObject> = mutableListOf(),
        /** What was reported of each song in its library: identity, source, levels, tab. */
        val songs: MutableMap<String, JsonObject> = mutableMapOf(),
        /** Music on its computers, by library id. */
        val listening: MutableMap<String, JsonArray> = mutableMapOf(),
        val charts: MutableMap<String, JsonObject> = mutableMapOf(),
        /** `{duration, firstBeat?, edits}` each. */
        val edits: MutableMap<String, JsonObject> = mutableMapOf(),
    )

    @Serializable
    private class State(
        val accounts: MutableList<Account> = mutableListOf(),
        /** Session token to account id. */
        val sessions: MutableMap<String, String> = mutableMapOf(),
        /** Video id to the song key it was last asked for with. */
        val videos: MutableMap<String, String> = mutableMapOf(),
    )

    private class Code(val code: String, val until: Instant, var tries: Int = 0)

    private val file = File(data, "backend.json")
    private val format = Json { ignoreUnknownKeys = true; prettyPrint = true }
    private val state: State = if (file.isFile) format.decodeFromString(State.serializer(), file.readText()) else State()
    private val codes = ConcurrentHashMap<String, Code>()
    /** Checkout and portal page ids to the account and, for checkout, the plan. */
    private val pages = ConcurrentHashMap<String, Pair<String, String?>>()
    private val random = SecureRandom()

    /** Every account's reports, for the tab site. */
    val accounts: List<Account> @Synchronized get() = state.accounts.toList()

    @Synchronized
    fun handle(call: Call): Answer {
        val segments = call.path.split('/').filter { it.isNotEmpty() }
        val route = "${call.method} ${call.path.trimEnd('/')}"
        val answer = when {
            route == "POST /v1/auth/email/start" -> start(call.json().need("email"))
            route == "POST /v1/auth/email/verify" -> call.json().let { verify(it.need("email"), it.need("code")) }
            route == "GET /v1/me" -> me(account(call))
            route == "POST /v1/auth/sign-out" -> {
                state.sessions.remove(token(call))
                ok()
            }
            route == "DELETE /v1/account" -> {
                val account = account(call)
                state.accounts.remove(account)
                state.sessions.values.removeAll { it == account.id }
                ok()
            }
            route == "GET /v1/subscriptions/stripe/plans" -> json(buildJsonObject { put("plans", JsonArray(PLANS)) })
            route == "POST /v1/subscriptions/stripe/checkout" -> {
                val account = account(call)
                val plan = call.json().need("plan")
                if (PLANS.none { it.str("id") == plan }) throw Refusal(400, "there's no plan $plan")
                link("checkout", account, plan)
            }
            route == "POST /v1/subscriptions/stripe/portal" -> link("portal", account(call), null)
            route == "POST /v1/subscriptions/stripe/sync" -> {
                account(call)
                json(buildJsonObject { put("pro", UNPAID) })
            }
            call.method == "GET" && segments.size == 2 && segments[0] in setOf("checkout", "portal") -> page(segments[0], segments[1])
            route == "GET /v1/devices" -> json(buildJsonObject { put("devices", JsonArray(account(call).devices)) })
            route == "PUT /v1/devices" -> {
                val devices = account(call).devices
                val device = call.json()
                val id = device.need("node_id")
                devices.removeAll { it.str("node_id") == id }
                devices += buildJsonObject { put("node_id", id); put("platform", device.need("platform")); put("name", device.need("name")) }
                ok()
            }
            route == "PUT /v1/profile" -> {
                val profile = call.json()
                profile.need("instrument")
                account(call).profile = profile
                ok()
            }
            call.method == "POST" && segments.size == 3 && segments[0] == "v1" && segments[1] == "catalog" ->
                catalog(account(call), segments[2], call.json())
            route == "GET /v1/suggestions" -> suggestions(account(call), call.query["library"].orEmpty())
            route == "PUT /v1/listening" -> {
                val body = call.json()
                val songs = (body["songs"] as? JsonArray) ?: throw Refusal(400, "songs is missing")
                account(call).listening[body.need("library")] = songs
                ok()
            }
            route == "DELETE /v1/listening" -> {
                account(call).listening.remove(call.query["library"] ?: throw Refusal(400, "library is missing"))
                ok()
            }
            route == "PUT /v1/charts" -> {
                val chart = call.json()
                listOf("duration", "version", "beats", "downbeats", "chords", "tuning").firstOrNull { chart[it] == null }
                    ?.let { throw Refusal(400, "$it is missing") }
                account(call).charts[songKey(chart)] = chart
                ok()
            }
            call.method == "GET" && segments.size == 4 && segments[0] == "v1" && segments[1] == "videos" && segments[3] == "chart" ->
                chart(segments[2], call.query)
            route == "PUT /v1/edits" -> {
                val body = call.json()
                val duration = body.num("duration") ?: throw Refusal(400, "duration is missing")
                val edits = body["edits"] as? JsonArray ?: throw Refusal(400, "edits is missing")
                account(call).edits[songKey(body)] = buildJsonObject {
                    put("duration", duration)
                    body["firstBeat"]?.let { put("firstBeat", it) }
                    put("edits", edits)
                }
                ok()
            }
            route == "POST /v1/edits/community" -> community(account(call), call.json())
            route == "GET /desktop/latest.json" -> latest()
            else -> throw Refusal(404, "no such endpoint")
        }
        if (call.method != "GET") save()
        return answer
    }

    // -- Account

    private fun start(email: String): Answer {
        if (!Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(email.trim())) throw Refusal(400, "that isn't an e-mail address")
        val code = (1..6).map { random.nextInt(10) }.joinToString("")
        codes[email.trim().lowercase()] = Code(code, Instant.now().plusSeconds(600))
        // Instead of mailing it.
        println("backend: sign-in code for ${email.trim()}: $code")
        return ok()
    }

    private fun verify(email: String, code: String): Answer {
        val address = email.trim().lowercase()
        val sent = codes[address] ?: throw Refusal(401, "no code was sent to that address")
        if (sent.until.isBefore(Instant.now())) {
            codes.remove(address)
            throw Refusal(401, "that code has expired")
        }
        if (sent.code != code.trim()) {
            // Five wrong tries use the code up.
            if (++sent.tries >= 5) codes.remove(address)
            throw Refusal(401, "that code isn't right")
        }
        codes.remove(address)
        val known = state.accounts.firstOrNull { it.email.lowercase() == address }
        val account = known ?: Account(UUID.randomUUID().toString(), email.trim()).also { state.accounts += it }
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })
        state.sessions[token] = account.id
        return json(buildJsonObject {
            put("token", token)
            put("account", identity(account))
            put("created", known == null)
        })
    }

    private fun me(account: Account) = json(buildJsonObject {
        put("account", identity(account))
        // No experiments run here, so everyone gets the control variant.
        putJsonObject("experiments") {}
        put("pro", UNPAID)
    })

    private fun identity(account: Account) = buildJsonObject { put("id", account.id); put("email", account.email) }

    private fun token(call: Call): String =
        call.header("Authorization")?.removePrefix("Bearer ")?.trim() ?: throw Refusal(401, "sign in first")

    private fun account(call: Call): Account {
        val id = state.sessions[token(call)] ?: throw Refusal(401, "sign in again")
        return state.accounts.firstOrNull { it.id == id } ?: throw Refusal(401, "sign in again")
    }

    // -- Pro: for sale, never bought

    /** A page id for [account]'s checkout of [plan] (or its portal), answered as `{url}`. */
    private fun link(kind: String, account: Account, plan: String?): Answer {
        val id = UUID.randomUUID().toString()
        pages[id] = account.id to plan
        return json(buildJsonObject { put("url", "$base/$kind/$id") })
    }

    private fun page(kind: String, id: String): Answer {
        val (accountId, planId) = pages[id] ?: throw Refusal(404, "no such page")
        val email = state.accounts.firstOrNull { it.id == accountId }?.email ?: throw Refusal(404, "no such account")
        val plan = PLANS.firstOrNull { it.str("id") == planId }
        return if (kind == "checkout" && plan != null) html(
            "Checkout (stand-in)",
            "<p>${escape(email)} asked for ${escape(plan.need("id"))}: ${plan.num("amount")?.toLong()} " +
                "${escape(plan.need("currency"))} a ${escape(plan.need("period"))}.</p>" +
                "<p>This is a stand-in for the Stripe checkout: it takes no payment, so Pro stays unpaid.</p>",
        ) else html(
            "Subscription (stand-in)",
            "<p>${escape(email)} holds no subscription.</p><p>This is a stand-in for the Stripe customer portal: it never takes payment.</p>",
        )
    }

    // -- Catalog

    /** One catalog report: recording, instruments, song-removed, tab, tab-removed. */
    private fun catalog(account: Account, report: String, body: JsonObject): Answer {
        if (report == "recommended-tab") return recommendedTab(account, body)
        val key = songKey(body)
        val song = account.songs[key].orEmpty()
        val ref = listOf("artist", "title", "isrc", "appleId").mapNotNull { k -> body[k]?.let { k to it } }.toMap()
        account.songs[key] = when (report) {
            "recording" -> JsonObject(song + ref + listOf("source", "duration").mapNotNull { k -> body[k]?.let { k to it } })
            "instruments" -> JsonObject(song + ref + ("levels" to (body["levels"] as? JsonObject ?: throw Refusal(400, "levels is missing"))))
            "tab" -> JsonObject(song + ref + ("tab" to JsonPrimitive(body.need("url"))))
            "tab-removed" -> JsonObject(song + ref - "tab")
            "song-removed" -> {
                account.songs.remove(key)
                return ok()
            }
            else -> throw Refusal(404, "no such report")
        }
        return ok()
    }

    /**
     * Songs other accounts chose a tab for, that this account doesn't have in the app yet, with
     * the tab most of them chose. Songs in its [library] (music on its computer) come first.
     */
    private fun suggestions(account: Account, library: String): Answer {
        val owned = account.listening[library].orEmpty().mapNotNull { (it as? JsonObject)?.let(::songKey) }.toSet()
        val others = state.accounts.filter { it != account }
        val keys = others.flatMap { it.songs.filterValues { song -> song.str("tab") != null }.keys }.toSet() - account.songs.keys
        val found = keys.mapNotNull { key ->
            val (url, players) = topTab(others, key) ?: return@mapNotNull null
            val song = others.firstNotNullOf { it.songs[key] }
            buildJsonObject {
                put("artist", song.need("artist"))
                put("title", song.need("title"))
                song.str("isrc")?.let { put("isrc", it) }
                song.str("appleId")?.let { put("appleId", it) }
                put("owned", key in owned)
                put("tabUrl", url)
                put("players", players)
            }
        }.sortedWith(compareBy({ it.str("owned") != "true" }, { -(it.num("players") ?: 0.0) }, { it.str("title") }))
        return json(buildJsonObject { put("suggestions", JsonArray(found.take(25))) })
    }

    /**
     * The tab other accounts chose most for the song; when some of them play this account's
     * instrument, the one those chose most, with the instrument named.
     */
    private fun recommendedTab(account: Account, body: JsonObject): Answer {
        val key = songKey(body)
        val others = state.accounts.filter { it != account }
        val instrument = account.profile.str("instrument")
        val alike = others.filter { instrument != null && it.profile.str("instrument") == instrument }
        val tab = topTab(alike, key)?.let { it to instrument } ?: topTab(others, key)?.let { it to null }
        return json(buildJsonObject {
            tab?.let { (top, instrument) ->
                putJsonObject("tab") {
                    put("url", top.first)
                    put("players", top.second)
                    instrument?.let { put("instrument", it) }
                }
            }
        })
    }

    /** The tab most of [accounts] chose for the song [key], and how many chose it. */
    private fun topTab(accounts: List<Account>, key: String): Pair<String, Int>? =
        accounts.mapNotNull { it.songs[key]?.str("tab") }.groupingBy { it }.eachCount()
            .entries.sortedWith(compareBy({ -it.value }, { it.key })).firstOrNull()?.toPair()

    /**
     * A chart for the video: asked with artist, title and duration, the newest analysis any
     * account sent for that song whose length is within 2 % (at least 2 s); asked with the id
     * alone, the song it was last asked for with.
     */
    private fun chart(video: String, q: Map<String, String>): Answer {
        val artist = q["artist"]
        val title = q["title"]
        val key = if (artist != null && title != null) songKey(artist, title).also { state.videos[video] = it; save() }
        else state.videos[video]
        val duration = q["duration"]?.toDoubleOrNull()
        val chart = key?.let { k ->
            state.accounts.mapNotNull { it.charts[k] }
                .filter { c -> duration == null || abs((c.num("duration") ?: 0.0) - duration) <= maxOf(2.0, duration * 0.02) }
                .sortedWith(compareBy({ -(it.num("version") ?: 0.0) }, { abs((it.num("duration") ?: 0.0) - (duration ?: 0.0)) }))
                .firstOrNull()
        }
        return json(buildJsonObject { chart?.let { put("chart", it) } })
    }

    /**
     * Other accounts' edits to the song, for a recording within 2 s of the asker's length, moved
     * by the difference of first beats when both are known. The same edit from several accounts
     * comes once, with how many made it.
     */
    private fun community(account: Account, body: JsonObject): Answer {
        val key = songKey(body)
        val duration = body.num("duration") ?: throw Refusal(400, "duration is missing")
        val firstBeat = body.num("firstBeat")
        val shifted = state.accounts.filter { it != account }.flatMap { other ->
            val theirs = other.edits[key]?.takeIf { abs((it.num("duration") ?: 0.0) - duration) <= 2.0 } ?: return@flatMap emptyList()
            val shift = theirs.num("firstBeat")?.let { their -> firstBeat?.minus(their) } ?: 0.0
            theirs["edits"]!!.jsonArray.map { it.jsonObject }.map { edit ->
                val start = (edit.num("start") ?: 0.0) + shift
                val end = (edit.num("end") ?: 0.0) + shift
                Triple(Triple(edit.str("kind"), (start * 10).roundToLong(), edit.str("chord")), other.id, start to end)
            }
        }
        val edits = shifted.groupBy { it.first }.map { (same, made) ->
            val (start, end) = made.first().third
            buildJsonObject {
                put("kind", same.first)
                put("start", start)
                put("end", end)
                same.third?.let { put("chord", it) }
                put("players", made.map { it.second }.distinct().size)
            }
        }.sortedBy { it.num("start") }
        return json(buildJsonObject { put("edits", JsonArray(edits)) })
    }

    // -- Update feed

    /**
     * Builds given to the feed: files in the data folder's builds/ named `riffalong-<version>.url`,
     * each holding the https:// address of that build's download page.
     */
    private fun builds(): List<File> =
        File(data, "builds").listFiles()?.filter { it.isFile && it.extension == "url" && version(it) != null }.orEmpty()

    /** "riffalong-1.10.0.url" is 1.10.0. */
    private fun version(build: File) = Regex("""riffalong-(\d+(?:\.\d+)*)\..+""").matchEntire(build.name)?.groupValues?.get(1)

    /** The newest build as `{version, url}`, or 404 when none is published. */
    private fun latest(): Answer {
        val newest = builds().maxWithOrNull(compareBy<File, String>(VERSIONS) { version(it)!! })
            ?: throw Refusal(404, "no build is published")
        return json(buildJsonObject {
            put("version", version(newest)!!)
            put("url", newest.readText().trim())
        })
    }

    // -- Plumbing

    private fun ok() = json(JsonObject(emptyMap()))

    private fun save() {
        val temp = File(data, "backend.json.tmp")
        temp.writeText(format.encodeToString(State.serializer(), state))
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    companion object {
        /** Pro as this stand-in always answers it: never paid. */
        val UNPAID: JsonElement = buildJsonObject { put("active", false); put("forever", false) }

        /** What is on sale; amounts in cents. */
        val PLANS: List<JsonObject> = listOf(
            buildJsonObject { put("id", "riffalong.pro.monthly"); put("amount", 499); put("currency", "usd"); put("period", "month"); put("trialDays", 7) },
            buildJsonObject { put("id", "riffalong.pro.yearly"); put("amount", 3999); put("currency", "usd"); put("period", "year"); put("trialDays", 7) },
        )

        /** Dotted versions by their numbers: 1.10 after 1.9. */
        private val VERSIONS = Comparator<String> { a, b ->
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0 }.compareTo(y.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0
        }

        /** A song's identity: its artist and title as letters and digits. */
        fun songKey(artist: String, title: String) = "${plain(artist)}|${plain(title)}"

        fun songKey(ref: JsonObject) = songKey(ref.need("artist"), ref.need("title"))
    }
}
