/*
 * Recognises YouTube video links in pasted text and fetches each video's title and channel. parse
 * turns one token into a URL, takes the ID from the host and path, and accepts only 11-character
 * IDs. find tries parse on each whitespace-separated token. details queries the oEmbed endpoint on
 * the IO dispatcher and turns a non-200 reply or unusable JSON into Unavailable.
 */
package biz.evvifen.riffalong.youtube

import biz.evvifen.riffalong.net.Http
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * A link to a single YouTube video, identified by its video ID.
 */
data class YouTubeLink(val videoID: String) {

    val thumbnailURL: String
        get() = "https://i.ytimg.com/vi/$videoID/mqdefault.jpg"

    val watchURL: String
        get() = "https://www.youtube.com/watch?v=$videoID"

    /**
     * artist's fold tries each suffix once, in order. "Band Official" becomes "Band" and "FooVEVO"
     * becomes "Foo", while a channel named just "VEVO" trims to empty and so gives null.
     */
    data class Details(val title: String, val channel: String?) {
        /** The channel, minus the suffixes that mark a channel rather than an artist. */
        val artist: String?
            get() = channel
                ?.let { name ->
                    listOf(" - Topic", "VEVO", " Official", "Official").fold(name) { trimmed, suffix ->
                        if (trimmed.endsWith(suffix)) trimmed.dropLast(suffix.length) else trimmed
                    }.trim()
                }
                ?.takeIf { it.isNotEmpty() }
    }

    class Unavailable : IOException("That video isn't available, or its owner doesn't allow it to play in other apps.")

    /**
     * The video's title and channel, fetched from YouTube's oEmbed endpoint.
     */
    suspend fun details(): Details = withContext(Dispatchers.IO) {
        /**
         * The riffalong.youtube property, also read by the host page, can point this at another
         * server, and toHttpUrl throws if the result is not a valid URL.
         */
        val url = "${System.getProperty("riffalong.youtube") ?: "https://www.youtube.com"}/oembed".toHttpUrl().newBuilder()
            .addQueryParameter("url", watchURL)
            .addQueryParameter("format", "json")
            .build()
        /**
         * execute blocks, hence the IO dispatcher, and use closes the response on every path,
         * including the throws below. Network failures surface as OkHttp's IOException, not
         * Unavailable.
         */
        Http.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (response.code != 200) throw Unavailable()
            val json = runCatching { Json.parseToJsonElement(response.body.string()).jsonObject }
                .getOrNull() ?: throw Unavailable()
            val title = json["title"]?.jsonPrimitive?.content ?: throw Unavailable()
            val channel = json["author_name"]?.jsonPrimitive?.content
            Details(title, channel)
        }
    }

    companion object {

        fun parse(text: String): YouTubeLink? {
            val trimmed = text.trim()
            if (" " in trimmed) return null
            val scheme = "https://".takeIf {
                !trimmed.lowercase().startsWith("http")
            } ?: ""
            val url = (scheme + trimmed).toHttpUrlOrNull() ?: return null
            val host = url.host.lowercase()
            val path = url.pathSegments.filter { it.isNotEmpty() }

            // Matches the domain itself or any subdomain, so m.youtube.com passes but
            // notyoutube.com doesn't.
            fun within(domain: String): Boolean = host == domain || host.endsWith(".$domain")

            val videoID = when {
                within("youtu.be") -> path.firstOrNull()
                within("youtube.com") || within("youtube-nocookie.com") -> when {
                    path.firstOrNull() == "watch" -> url.queryParameter("v")
                    // For example, youtube.com/shorts/ID and youtube-nocookie.com/embed/ID take
                    // the second segment, and any other path gives null.
                    path.size > 1 && path[0] in setOf("shorts", "live", "embed", "v") -> path[1]
                    else -> null
                }
                else -> null
            } ?: return null

            // Only 11-character IDs of letters, digits, '-' and '_' are accepted.
            if (videoID.length != 11 || !videoID.all { it.isLetterOrDigit() || it == '-' || it == '_' }) return null
            return YouTubeLink(videoID)
        }

        /** The first recognised link anywhere in a block of pasted text. */
        fun find(text: String): YouTubeLink? =
            text.split("\\s+".toRegex()).firstNotNullOfOrNull { parse(it) }
    }
}
