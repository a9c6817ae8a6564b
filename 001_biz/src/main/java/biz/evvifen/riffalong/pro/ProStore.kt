package biz.evvifen.riffalong.pro

import android.content.Context
import android.content.SharedPreferences
import biz.evvifen.riffalong.account.AccountStore
import biz.evvifen.riffalong.account.Api
import biz.evvifen.riffalong.analytics.Analytics
import biz.evvifen.riffalong.net.Http
import java.text.NumberFormat
import java.time.Instant
import java.util.Currency
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request

/** The Pro unlock state.
 *
 * Riffalong Pro is bought on the website through Stripe. `GET /v1/me` says
 * who holds it, and that last answer is cached so a launch with no signal
 * still knows.
 *
 * With nothing for sale, nothing is locked. */
object ProStore {
    private const val RECHECK_EVERY_MS = 3_600_000L

    /** How long Pro keeps holding past its end date — a week. */
    private const val OFFLINE_GRACE_SECONDS = 604_800L

    /** What `GET /v1/subscriptions/stripe/plans` sells — each packs its own price. */
    @Serializable
    data class Plan(
        val id: String,
        val amount: Long,
        val currency: String,
        val period: String,
        val trialDays: Int = 0,
    ) {
        /**
         * The amount is in the currency's smallest unit. For example, 1999 in "usd" (two fraction
         * digits) prints as 19.99 in the device's currency format. In "jpy" (no fraction digits)
         * it stays 1999.
         */
        val price: String
            get() = runCatching {
                // An unknown currency code throws, which falls back to "1999 USD".
                val cc = Currency.getInstance(currency.uppercase())
                NumberFormat.getCurrencyInstance().also { it.currency = cc }
                    .format(amount / 10.0.pow(cc.defaultFractionDigits))
            }.getOrDefault("$amount ${currency.uppercase()}")

        val trialText: String?
            get() = when {
                trialDays <= 0 -> null
                // Seven days reads as a week. Any other count reads as days, for example "14 days
                // free".
                trialDays == 7 -> "1 week free"
                else -> "$trialDays days free"
            }
    }

    @Serializable
    private data class Plans(val plans: List<Plan> = emptyList())

    @Serializable
    private data class Link(val url: String)

    /** What the server says about Pro — `/v1/me`'s `pro` block. */
    @Serializable
    data class ServerPro(
        val active: Boolean = false,
        /** ISO-8601 end date — null means no end. */
        val until: String? = null,
        /** Where Pro came from, e.g. "grant". */
        val source: String? = null,
        /** Lifetime Pro. */
        val forever: Boolean = false,
    ) {
        /** Whether Pro holds: active, and no more than a week past [until]. */
        val holds: Boolean
            get() {
                if (!active) return false
                val until = until ?: return true
                // A malformed date counts like no end date, so Pro keeps holding rather than being
                // dropped over bad data.
                val end = runCatching { Instant.parse(until) }.getOrNull() ?: return true
                // The grace week runs from the end date, so a subscription that ended an hour ago
                // still holds for about six days and 23 hours more.
                return Instant.now().isBefore(end.plusSeconds(OFFLINE_GRACE_SECONDS))
            }

        /** A gift rather than a paid subscription. */
        val isGrant: Boolean
            get() = source == "grant"
    }

    @Serializable
    private data class Me(val pro: ServerPro? = null)

    @Serializable
    private data class Synced(val pro: ServerPro? = null)

    private lateinit var prefs: SharedPreferences
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var heldForTests: Boolean? = null

    private val _isPro = MutableStateFlow(false)
    val isPro: StateFlow<Boolean> = _isPro.asStateFlow()

    /** Whether Pro is on sale; with nothing on sale, Pro is granted to everyone. */
    private val _onSale = MutableStateFlow(false)
    val onSale: StateFlow<Boolean> = _onSale.asStateFlow()

    /** What this account holds, as the server last said. */
    private val _server = MutableStateFlow<ServerPro?>(null)
    val server: StateFlow<ServerPro?> = _server.asStateFlow()

    internal val _plans = MutableStateFlow<List<Plan>>(emptyList())
    val plans: StateFlow<List<Plan>> = _plans.asStateFlow()

    /** Whether the plans are being fetched. */
    val isLoading = MutableStateFlow(false)

    /** A failed load, shown to the user. */
    val problem = MutableStateFlow<String?>(null)

    /** The paywall on screen and why; null = closed. */
    val paywall = MutableStateFlow<ProReason?>(null)

    /** A hosted Stripe page waiting to be opened; null when there's none. */
    val checkoutPage = MutableStateFlow<String?>(null)

    /** Set when someone is sent to checkout, so the next return checks with Stripe. */
    private var mayHaveBought = false

    fun init(context: Context) {
        prefs = context.getSharedPreferences("pro", Context.MODE_PRIVATE)
        val cached = prefs.getString("server", null)
            ?.let { runCatching { Api.json.decodeFromString(ServerPro.serializer(), it) }.getOrNull() }
        _server.value = cached
        // Until a check says otherwise, nothing counts as on sale, so a fresh install unlocks
        // everything.
        _onSale.value = prefs.getBoolean("onSale", false)
        // This works out isPro from the cache alone, before any network answer arrives.
        update(cached)
    }

    /**
     * Unlike isPro, this ignores whether Pro is on sale. It is what the account actually holds.
     */
    val paid: Boolean get() = heldForTests ?: (_server.value?.holds ?: false)

    /** "pro" / "free" — the `plan` a person is filed under in analytics. */
    val plan: String get() = if (paid) "pro" else "free"

    /** Start following sign-ins. */
    fun watchAccount() {
        // Every account emission, sign-in or sign-out, triggers a full refresh.
        scope.launch { AccountStore.account.collect { refresh() } }
    }

    /** UI tests only — pins the flag; null releases it. */
    fun holdForTests(on: Boolean?) {
        heldForTests = on
        // This recomputes isPro at once, so the pinned value takes effect without a server answer.
        update(_server.value)
    }

    /** May Pro happen at this gate? If not, the paywall opens with [reason].
     * true when the feature proceeds. */
    fun allow(reason: ProReason): Boolean {
        // This is also true when nothing is on sale, so no paywall opens then.
        if (_isPro.value) return true
        paywall.value = reason
        return false
    }

    /** Ask the server who holds Pro now — `/v1/me`'s `pro` block. Returns
     * false when the ask failed. */
    suspend fun refresh(): Boolean {
        // The check time is stamped before asking, so even a failed refresh holds off the next
        // hourly recheck.
        checkedAt = System.currentTimeMillis()
        checkOnSale()
        val auth = AccountStore.sessionToken ?: run {
            // Signed out: nothing is held.
            remember(null)
            return true
        }
        return try {
            val body = Api.send("GET", "/v1/me", null, auth)
            // A reply with no pro block is stored as an inactive ServerPro, not cleared.
            remember(Api.json.decodeFromString(Me.serializer(), body).pro ?: ServerPro())
            true
        } catch (e: Api.Failure.Unauthorized) {
            // The token is gone: refresh the account and drop the cached answer.
            AccountStore.refresh()
            // A rejected token is a known answer, "nothing held", so this returns true.
            remember(null)
            true
        } catch (e: Exception) {
            // A failed ask keeps the cached answer but checks it again, so the grace week can
            // still run out without a fresh answer.
            update(_server.value) // keep the cache claim; a miss isn't a revoke
            false
        }
    }

    private var checkedAt = 0L

    /** Whether the plans endpoint answers decides if Pro is on sale. */
    private suspend fun checkOnSale() {
        val base = Api.base ?: return
        val req = Request.Builder().url("$base/v1/subscriptions/stripe/plans").build()
        val sellingNow = withContext(Dispatchers.IO) {
            // Any network error or exception becomes null, which leaves the last known on-sale
            // state untouched.
            runCatching { Http.client.newCall(req).execute().use { it.code } }.getOrNull()
        } ?: return // no answer isn't a verdict
        // 2xx: on sale. 404 or 503: not on sale. Anything else keeps what was
        // last known.
        val on = when (sellingNow) {
            in 200..299 -> true
            // Only these two codes say Pro isn't for sale; other error codes aren't taken as a
            // verdict.
            404, 503 -> false
            else -> return
        }
        _onSale.value = on
        prefs.edit().putBoolean("onSale", on).apply()
        update(_server.value)
    }

    /** After a checkout, sync with Stripe; otherwise refresh once the last
     * check is over an hour old. */
    fun checkIfStale() {
        if (mayHaveBought) {
            scope.launch {
                // The flag is cleared before the sync runs, so a failed sync isn't retried on the
                // next return.
                mayHaveBought = false
                checkWithStripe()
            }
        } else if (System.currentTimeMillis() - checkedAt > RECHECK_EVERY_MS) {
            scope.launch { refresh() }
        }
    }

    /** Fetches the plans on sale, unless already loaded or loading. */
    suspend fun loadPlans() {
        // A failed or empty load leaves the list empty, so the next call tries again. A non-empty
        // list is never fetched again.
        if (_plans.value.isNotEmpty() || isLoading.value) return
        isLoading.value = true
        try {
            _plans.value = Api.json.decodeFromString(
                Plans.serializer(),
                Api.send("GET", "/v1/subscriptions/stripe/plans", null, AccountStore.sessionToken),
            ).plans
            problem.value = if (_plans.value.isEmpty()) "Riffalong Pro isn't for sale right now." else null
        } catch (e: Exception) {
            problem.value = e.message ?: "Couldn't find the plans."
        } finally {
            isLoading.value = false
        }
    }

    /** The hosted Stripe checkout link for [plan], for the signed-in account. */
    suspend fun checkout(plan: ProStore.Plan): String {
        val auth = AccountStore.sessionToken ?: throw Api.Failure.Unauthorized
        val body = buildJsonObject { put("plan", plan.id) }
        // This is set before the request, so a return from checkout syncs with Stripe even if this
        // call then fails.
        mayHaveBought = true
        val page = Api.send("POST", "/v1/subscriptions/stripe/checkout", body, auth)
        return Api.json.decodeFromString(Link.serializer(), page).url
    }

    /** The signed-in account's Stripe Customer Portal link. */
    suspend fun portal(): String {
        val auth = AccountStore.sessionToken ?: throw Api.Failure.Unauthorized
        val page = Api.send("POST", "/v1/subscriptions/stripe/portal", null, auth)
        return Api.json.decodeFromString(Link.serializer(), page).url
    }

    /** Ask the server to sync with Stripe now. Reports whether it answered,
     * like [refresh]. */
    suspend fun checkWithStripe(): Boolean {
        val auth = AccountStore.sessionToken ?: return false
        return try {
            val body = Api.send("POST", "/v1/subscriptions/stripe/sync", null, auth)
            remember(Api.json.decodeFromString(Synced.serializer(), body).pro ?: ServerPro())
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Cache the last server answer (null clears it). */
    private fun remember(server: ServerPro?) {
        _server.value = server
        prefs.edit().also { ed ->
            if (server == null) ed.remove("server")
            else ed.putString("server", Api.json.encodeToString(ServerPro.serializer(), server))
            ed.apply()
        }
        update(server)
    }

    /**
     * This stays null until the first update, so the value found at launch is never reported as a
     * change.
     */
    private var planSent: Boolean? = null

    private fun update(server: ServerPro?) {
        val paid = heldForTests ?: (server?.holds ?: false)
        // Only changes of plan are reported, never the first value.
        if (planSent != paid) {
            if (planSent != null) Analytics.setPersonProperties(mapOf("plan" to if (paid) "pro" else "free"))
            planSent = paid
        }
        // Nothing on sale means nothing is locked.
        _isPro.value = heldForTests ?: (paid || !_onSale.value)
    }
}
