/*
 * Maps the build's debug flag to the environment name that Analytics sends and uses to decide
 * whether to send.
 */
package biz.evvifen.riffalong.analytics

import biz.evvifen.riffalong.BuildConfig

/** Debug builds are `development`, all others `production`. */
enum class AppEnvironment(val value: String) {
    Development("development"),
    Production("production"),
    ;

    companion object {
        val current: AppEnvironment
            get() = if (BuildConfig.DEBUG) Development else Production
    }
}
