package biz.evvifen.riffalong.desktop

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Keeps one running instance: a second launch hands its files to the first over a loopback
 * socket, authenticated by a token the first instance wrote into the lock file.
 */
object SingleInstance {
  /** Receives the files handed over by later launches. */
  var onFiles: (List<File>) -> Unit = {}

  /** Sends [files] to the instance named in [lockFile]; true if it acknowledged them. */
  fun handOver(lockFile: File, files: List<File>): Boolean =
    runCatching {
          // A lock file with fewer than two lines or a non-numeric port throws, which runCatching
          // turns into false.
          val (port, token) = lockFile.readLines()
          Socket(InetAddress.getLoopbackAddress(), port.toInt()).use { socket ->
            socket.soTimeout = 3_000 // Don't hang on an unresponsive listener.
            val out = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8))
            out.write(token + "\n")
            files.forEach { out.write(it.absolutePath + "\n") }
            out.flush()
            // Signals the end of the request so the listener can stop reading.
            socket.shutdownOutput()
            // A closed connection reads as null, so only an explicit "ok" counts as accepted.
            BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
                .readLine() == "ok"
          }
        }
        .getOrDefault(false)

  /**
   * Opens a loopback server, records its port and token in [lockFile], and serves handovers on a
   * daemon thread.
   */
  fun listen(lockFile: File) {
    // Port 0 lets the system choose a free port, bound to loopback only.
    val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
    val token = UUID.randomUUID().toString()
    lockFile.parentFile?.mkdirs()
    lockFile.writeText(server.localPort.toString() + "\n" + token + "\n")
    // Only the owner may read the port and token.
    lockFile.setReadable(false, false)
    lockFile.setReadable(true, true)
    lockFile.deleteOnExit()
    thread(isDaemon = true, name = "single-instance") {
      while (true) {
        // A failing connection, such as a timeout or a wrong token, is dropped without stopping
        // the accept loop.
        runCatching {
          server.accept().use { socket ->
            socket.soTimeout = 3_000
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            // Reads until the sender shuts its output; a stalled sender ends with a timeout after
            // 3 seconds.
            val lines = generateSequence { reader.readLine() }.toList()
            if (lines.firstOrNull() == token) {
              val out =
                  BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8))
              out.write("ok\n")
              out.flush()
              // Runs on the listener thread after the reply; any exception it throws is swallowed.
              onFiles(lines.drop(1).map { File(it) })
            }
            // Connections without the right token are closed unanswered.
          }
        }
      }
    }
  }
}
