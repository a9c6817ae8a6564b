/*
 * Picks the client for an account by its kind and passes the account, secret, client info and HTTP
 * client through to it. Jellyfin and Emby accounts both get a JellyfinClient.
 */
package biz.evvifen.riffalong.sources

import okhttp3.OkHttpClient

/** Clients share one OkHttp unless given another. */
object MusicSources {
    /**
     * Created on first access, then kept.
     */
    val http: OkHttpClient by lazy { OkHttpClient() }

    fun client(
        account: SourceAccount,
        secret: String,
        info: ClientInfo,
        http: OkHttpClient = MusicSources.http,
    ): MusicSourceClient = when (account.kind) {
        SourceKind.SUBSONIC ->
            SubsonicClient(account, secret, info, http)
        SourceKind.JELLYFIN, SourceKind.EMBY ->
            JellyfinClient(account, secret, info, http)
        SourceKind.PLEX ->
            PlexClient(account, secret, info, http)
    }
}
