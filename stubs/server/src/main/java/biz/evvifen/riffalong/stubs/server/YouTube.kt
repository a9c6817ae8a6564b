// Stands in for YouTube's oEmbed endpoint and its iframe player API (iframe_api). Every file of the
// music folder is a video here, under its name when that is an 11-character id (aqz-KE-bpKQ.ogg),
// else under one made from the file; oEmbed gives its title and artist, and the player plays the
// file itself in an audio element, answering the YT.Player calls and events the app's player page
// uses. The ids are listed in the data folder.
package biz.evvifen.riffalong.stubs.server

import java.io.File
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The YouTube stand-in at [base] over [music]; writes the video list into [data]. */
class YouTube(private val music: MusicFolder, private val base: String, data: File) {
    private val videos = music.tracks.associateBy { videoId(it) }

    init {
        File(data, "youtube-videos.txt").writeText(
            videos.entries.joinToString("") { (id, track) -> "https://www.youtube.com/watch?v=$id  ${track.artist ?: "?"} - ${track.title}\n" },
        )
    }

    fun handle(call: Call): Answer = when {
        call.path == "/oembed" -> {
            val url = call.query["url"] ?: throw Refusal(400, "url is missing")
            val id = Regex("""[?&]v=([\w-]{11})""").find(url)?.groupValues?.get(1)
                ?: Regex("""/(?:embed|shorts|live|v)/([\w-]{11})|youtu\.be/([\w-]{11})""").find(url)?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }
            val track = videos[id] ?: throw Refusal(404, "Not Found")
            json(buildJsonObject {
                put("type", "video")
                put("version", "1.0")
                put("title", track.title)
                track.artist?.let { put("author_name", it) }
                put("provider_name", "YouTube stand-in")
            })
        }
        call.path == "/iframe_api" -> bytes(PLAYER.replace("BASE", base).encodeToByteArray(), "text/javascript; charset=utf-8")
        call.path.startsWith("/audio/") -> videos[call.path.removePrefix("/audio/")]?.let { file(call, it.file) }
            ?: throw Refusal(404, "no such video")
        else -> throw Refusal(404, "no such page")
    }

    private companion object {
        /** The file's name when it has the shape of a YouTube id, else 11 URL-safe base64 characters of its hash. */
        fun videoId(track: Track): String = track.file.nameWithoutExtension.takeIf { it.matches(Regex("""[\w-]{11}""")) }
            ?: Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("MD5").digest(track.id.toByteArray()).copyOf(8))

        /** YT.Player over an audio element; states as YouTube numbers them, error 100 for no video. */
        val PLAYER = """
            (function () {
              function Player(id, options) {
                var self = this, events = options.events || {}, vars = options.playerVars || {}, state = -1;
                var box = document.getElementById(id), audio = document.createElement('audio');
                box.style.display = 'flex'; box.style.alignItems = 'center'; box.style.justifyContent = 'center';
                box.style.color = '#aaa'; box.style.font = '14px sans-serif';
                box.textContent = 'Stand-in video ' + options.videoId;
                audio.preload = 'auto';
                audio.muted = !!vars.mute;
                audio.src = 'BASE/audio/' + encodeURIComponent(options.videoId);
                box.appendChild(audio);
                function fire(name, data) { if (events[name]) events[name]({ target: self, data: data }); }
                function set(s) { if (s !== state) { state = s; fire('onStateChange', s); } }
                audio.addEventListener('loadedmetadata', function () { set(5); fire('onReady'); });
                audio.addEventListener('playing', function () { set(1); });
                audio.addEventListener('pause', function () { if (!audio.ended) set(2); });
                audio.addEventListener('waiting', function () { set(3); });
                audio.addEventListener('ended', function () { set(0); });
                audio.addEventListener('ratechange', function () { fire('onPlaybackRateChange', audio.playbackRate); });
                audio.addEventListener('error', function () { fire('onError', 100); });
                this.playVideo = function () { var p = audio.play(); if (p) p.catch(function () { set(2); }); };
                this.pauseVideo = function () { audio.pause(); };
                this.seekTo = function (t) { audio.currentTime = t; };
                this.setPlaybackRate = function (r) { audio.playbackRate = r; };
                this.getAvailablePlaybackRates = function () { return [0.25, 0.5, 0.75, 1, 1.25, 1.5, 1.75, 2]; };
                this.getCurrentTime = function () { return audio.currentTime; };
                this.getDuration = function () { return isFinite(audio.duration) ? audio.duration : 0; };
                this.getPlayerState = function () { return state; };
              }
              window.YT = { Player: Player, PlayerState: { UNSTARTED: -1, ENDED: 0, PLAYING: 1, PAUSED: 2, BUFFERING: 3, CUED: 5 } };
              // The page defines its ready hook after this script, so it is called once the page is read.
              function ready() { if (window.onYouTubeIframeAPIReady) window.onYouTubeIframeAPIReady(); }
              if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', ready); else setTimeout(ready, 0);
            })();
        """.trimIndent()
    }
}
