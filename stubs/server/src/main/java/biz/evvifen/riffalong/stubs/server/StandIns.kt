// Starts the stand-ins for every host the app talks to (its backend and update feed, the music
// servers, plex.tv, iTunes Search, YouTube and the tab site) on consecutive loopback ports.
package biz.evvifen.riffalong.stubs.server

import java.io.File

/**
 * Arguments: the music folder, a data folder for the stand-ins' state, the base port, and
 * optionally the name and password the music servers take (else those kept in the data folder,
 * made up on first run). Prints one line per server: its name, address and the -D properties (or
 * the sign-in) an app run needs.
 */
fun main(args: Array<String>) {
    require(args.size == 3 || args.size == 5) {
        "usage: StandIns <music folder> <data folder> <base port> [<music user> <music password>]"
    }
    val data = File(args[1]).apply { mkdirs() }
    val music = MusicFolder(File(args[0]))
    val port = args[2].toInt()
    val user = Listener.load(data, args.getOrNull(3), args.getOrNull(4))
    val address = { i: Int -> "http://127.0.0.1:${port + i}" }
    val signIn = "sign in as ${user.name} / ${user.password}"

    val backend = Backend(data, address(0))
    val plex = PlexServer(music, Kept(File(data, "plextv-tokens.txt")))
    val plexTv = PlexTv(address(5), plex, address(4), music.name)
    val servers = listOf<Triple<String, (Call) -> Answer, String>>(
        Triple("backend", backend::handle, "-Driffalong.api=${address(0)} -Driffalong.updates=${address(0)}/desktop/latest.json"),
        Triple("subsonic", Subsonic(music, user)::handle, signIn),
        Triple("jellyfin", Jellyfin(music, user, data, emby = false)::handle, signIn),
        Triple("emby", Jellyfin(music, user, data, emby = true)::handle, signIn),
        Triple("plex", plex::handle, "no sign-in, or through plex.tv"),
        Triple("plex.tv", plexTv::handle, "-Driffalong.plextv=${address(5)}"),
        Triple("itunes", ITunes(music, address(6))::handle, "-Driffalong.itunes=${address(6)}"),
        Triple("youtube", YouTube(music, address(7), data)::handle, "-Driffalong.youtube=${address(7)} (videos: ${File(data, "youtube-videos.txt")})"),
        Triple("tabs", TabSite(backend)::handle, "-Driffalong.tabs=${address(8)}"),
    )
    println("music: ${music.tracks.size} tracks in ${music.root}")
    servers.forEachIndexed { i, (name, handle, needs) ->
        serve(port + i, handle)
        println("$name ${address(i)} $needs")
    }
}
