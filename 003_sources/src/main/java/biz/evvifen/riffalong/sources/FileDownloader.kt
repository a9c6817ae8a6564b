/*
 * Downloads a track's audio into a directory. The track overload builds a request carrying the
 * track's headers, derives a file name from the title and extension, and derives a client with a
 * longer read timeout before handing off to the request overload. That overload checks the status
 * and streams the body through save into a part file, which it then moves onto the destination.
 * Progress is reported as a fraction of the content length while streaming, then as 1.0 at the
 * end.
 */
package biz.evvifen.riffalong.sources

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import okio.buffer
import okio.sink

// Streams a SourceTrack to disk through its downloadUrl, chunk by chunk.
object FileDownloader {

    // The download uses a derived client whose `readTimeout` is the max idle
    // time between chunks, NOT a total call timeout.
    private val idleTimeout = 60.toDuration(DurationUnit.SECONDS)

    suspend fun download(
        http: OkHttpClient,
        track: SourceTrack,
        directory: File,
        progress: (Double) -> Unit
    ): File {
        val requestBuilder = Request.Builder().url(track.downloadUrl)
        track.downloadHeaders.forEach { (k, v) -> requestBuilder.header(k, v) }
        val request = requestBuilder.build()

        // A null extension falls back to "audio", and slashes become dashes, so "mp4/aac" gives
        // "mp4-aac".
        val extension = (track.fileExtension ?: "audio")
            .replace('/', '-').replace('\\', '-')
        val destination = File(directory, "${SourceHTTP.safeFileName(track.title)}.$extension")

        val downloadClient = http.newBuilder()
            .readTimeout(idleTimeout.inWholeSeconds, TimeUnit.SECONDS)
            .build()
        return download(downloadClient, request, destination, progress)
    }

    // Writes chunks to a `.part` sibling of `destination` and moves it into
    // place when complete, so a failed download doesn't leave a truncated file
    // at `destination`.
    suspend fun download(
        http: OkHttpClient,
        request: Request,
        destination: File,
        progress: (Double) -> Unit
    ): File {
        SourceHTTP.execute(http, request) { response ->
            val code = response.code
            // Non-2xx statuses throw before any file is touched; for example, 404 becomes
            // Server(404).
            if (code !in 200..299) {
                throw when (code) {
                    401 -> SourceError.SignInFailed()
                    403 -> SourceError.DownloadsNotAllowed()
                    else -> SourceError.Server(code)
                }
            }
            destination.parentFile?.mkdirs()
            val partFile = File(destination.parentFile, "${destination.name}.part")
            try {
                save(response, partFile, progress)
                java.nio.file.Files.move(
                    partFile.toPath(), destination.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING
                )
            } catch (error: Throwable) {
                // Any failure, in save or in the move, deletes the partial file and rethrows the
                // same error.
                partFile.delete()
                throw error
            }
        }
        // This is sent even when the length was unknown and no fractional progress was reported.
        progress(1.0)
        return destination
    }

    private fun save(response: Response, target: File, progress: (Double) -> Unit) {
        val body = response.body
        // The length is -1 when unknown, so the guard below reports nothing until the final 1.0.
        val total = body.contentLength()
        val host = response.request.url.host
        var written = 0L
        val buffer = Buffer()
        body.source().use { source ->
            target.sink().buffer().use { sink ->
                while (true) {
                    // Read IOExceptions, including idle timeouts, become Unreachable for the
                    // request's host, while write errors propagate unchanged.
                    val n = try {
                        source.read(buffer, 64 * 1024L)
                    } catch (e: IOException) {
                        throw SourceError.Unreachable(host, e)
                    }
                    if (n == -1L) break
                    sink.write(buffer, n)
                    written += n
                    // For example, 131072 of 262144 bytes reports 0.5.
                    if (total > 0) progress(written.toDouble() / total)
                }
            }
        }
    }
}
