package biz.evvifen.riffalong

/**
 * The desktop stand-in for the Gradle-generated `BuildConfig`. Android reads these
 * values from an APK; here they come from system properties so the same code can run
 * against a local backend (`riffalong.api`) and against production by default.
 */
object BuildConfig {
    const val VERSION_NAME = "1.0.0"
    const val VERSION_CODE = 1
    /** False when the `riffalong.release` property is set. */
    val DEBUG: Boolean = System.getProperty("riffalong.release") == null

    /**
     * Each value is read once, when BuildConfig is first touched, so its properties must be set
     * before that.
     */
    val API_BASE: String = System.getProperty("riffalong.api") ?: "https://api.backend.example"

    /** PostHog project token; empty when the `riffalong.posthog` property is unset. */
    val POSTHOG_PROJECT_TOKEN: String = System.getProperty("riffalong.posthog") ?: ""

    /** Android's application id. */
    const val APPLICATION_ID = "biz.evvifen.RiffalongDesktop"
}
