package biz.evvifen.riffalong.account

import android.content.Context
import android.content.SharedPreferences
import biz.evvifen.riffalong.analytics.Analytics
import biz.evvifen.riffalong.security.SecureStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The signed-in account, its experiment assignments and whether sign-in was skipped.
 * The session token is kept in SecureStore and removed again on sign-out or deletion;
 * analytics is told who we are through the account id only via Analytics.identify.
 */
object AccountStore {
    @Serializable
    data class Account(
        val id: String,
        val email: String,
    )

    /**
     * init must run before any other member here; until then these throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var secure: SecureStore

    private val _account = MutableStateFlow<Account?>(null)
    val account: StateFlow<Account?> = _account.asStateFlow()

    private val _experiments = MutableStateFlow<Map<String, String>>(emptyMap())
    val experiments: StateFlow<Map<String, String>> = _experiments.asStateFlow()
    private val _skippedSignIn = MutableStateFlow(false)
    val skippedSignIn: StateFlow<Boolean> = _skippedSignIn.asStateFlow()

    private val token: String?
        get() = secure.get("session.token")

    /**
     * Returns null whenever isSignedIn is false, even if a token is still stored.
     */
    val sessionToken: String?
        get() = if (isSignedIn) token else null

    /**
     * An account restored from prefs without a stored token does not count as signed in, so both
     * must be present.
     */
    val isSignedIn: Boolean
        get() = _account.value != null && token != null

    fun init(context: Context) {
        prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE)
        secure = SecureStore(context)
        // Stored JSON that no longer decodes is treated as no account rather than failing
        // start-up.
        _account.value =
            prefs.getString("current", null)?.let { runCatching { Api.json.decodeFromString<Account>(it) }.getOrNull() }
        // Missing or undecodable assignments fall back to an empty map, so every variant reads
        // "control".
        _experiments.value =
            prefs.getString("experiments", null)?.let {
                runCatching {
                    Api.json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), it)
                }.getOrNull()
            } ?: emptyMap()
        _skippedSignIn.value = prefs.getBoolean("skippedSignIn", false)
        // Re-identify analytics with the account restored from storage.
        _account.value?.let { Analytics.identify(it.id) }
    }

    /** This account's bucket for an experiment; "control" until told otherwise. */
    fun variant(experiment: String): String = _experiments.value[experiment] ?: "control"

    fun skipSignIn() {
        _skippedSignIn.value = true
        prefs.edit().putBoolean("skippedSignIn", true).apply()
        Analytics.capture(biz.evvifen.riffalong.analytics.AnalyticsEvent.SignInSkipped)
    }

    /** Sends a sign-in code to the email. */
    suspend fun sendCode(email: String) {
        Api.send("POST", "/v1/auth/email/start", buildJsonObject { put("email", email) })
    }

    /**
     * Verifies the code and keeps the session. The token is stored as soon as the
     * response is decoded.
     */
    suspend fun verify(
        email: String,
        code: String,
    ) {
        val text =
            Api.send(
                "POST",
                "/v1/auth/email/verify",
                buildJsonObject {
                    put("email", email)
                    put("code", code)
                },
            )
        // If the response fails to decode, this throws before anything is stored, leaving the
        // previous state untouched.
        val signedIn = Api.json.decodeFromString<SignedIn>(text)
        secure.set("session.token", signedIn.token)
        setAccount(signedIn.account)
        _skippedSignIn.value = false
        // Removing the key reads back as false, because init defaults it to false.
        prefs.edit().remove("skippedSignIn").apply()
        // Link analytics to the account from now on.
        Analytics.identify(signedIn.account.id)
        // Report either a new account or a returning sign-in.
        Analytics.capture(
            if (signedIn.created) biz.evvifen.riffalong.analytics.AnalyticsEvent.AccountCreated
            else biz.evvifen.riffalong.analytics.AnalyticsEvent.SignedIn,
        )
        // Fetches experiment assignments, which the sign-in response doesn't carry. An
        // Unauthorized reply here forgets the session that was just stored.
        refresh()
    }

    /**
     * Re-reads the account and experiment assignments. An expired session is forgotten
     * outright; anything else (offline, server down) leaves what we have alone rather
     * than signing someone out over a bad connection.
     */
    suspend fun refresh() {
        // Without a token, nothing is fetched and the current state is kept.
        val token = token ?: return
        try {
            val me =
                Api.json.decodeFromString<Me>(
                    Api.send("GET", "/v1/me", token = token),
                )
            setAccount(me.account)
            _experiments.value = me.experiments
            prefs.edit().putString(
                "experiments",
                Api.json.encodeToString(MapSerializer(String.serializer(), String.serializer()), me.experiments),
            ).apply()
        } catch (_: Api.Failure.Unauthorized) {
            forget()
        } catch (_: Exception) {
            // Offline or transient failures leave the current state alone.
        }
    }

    suspend fun signOut() {
        token?.let {
            // A failed server sign-out is ignored, so the local session is always forgotten.
            runCatching { Api.send("POST", "/v1/auth/sign-out", token = it) }
        }
        forget()
    }

    suspend fun deleteAccount() {
        val token = token ?: return
        // If this fails, the session and its token stay as they were.
        Api.send("DELETE", "/v1/account", token = token)
        // Captured before forget() resets analytics, so the event is still tied to this account.
        biz.evvifen.riffalong.analytics.Analytics.capture(
            biz.evvifen.riffalong.analytics.AnalyticsEvent.AccountDeleted,
        )
        forget()
    }

    @Serializable
    private data class SignedIn(
        val token: String,
        val account: Account,
        val created: Boolean,
    )

    @Serializable
    private data class Me(
        val account: Account,
        val experiments: Map<String, String>,
    )

    private fun setAccount(account: Account) {
        _account.value = account
        prefs.edit().putString("current", Api.json.encodeToString(account)).apply()
    }

    /**
     * Drops every trace of the session: the token first, then the account data, then
     * telling analytics to let go of the identity.
     */
    private fun forget() {
        secure.remove("session.token")
        _account.value = null
        _experiments.value = emptyMap()
        prefs.edit().remove("current").remove("experiments").apply()
        biz.evvifen.riffalong.analytics.Analytics.reset()
    }
}
