package biz.evvifen.riffalong.sources

/**
 * What can go wrong talking to a music server. Messages are human ones, sentences to show.
 * Adding a case means every `when` over this is forced to deal with it.
 */
sealed class SourceError(message: String, cause: Throwable? = null) : Exception(message, cause) {

    /**
     * Equal when class and message match; the cause is ignored, so two Unreachable for one host
     * are equal.
     */
    override fun equals(other: Any?): Boolean =
        other is SourceError && other.javaClass == javaClass && other.message == message

    /**
     * Built from class and message, matching equals.
     */
    override fun hashCode(): Int = 31 * this::class.hashCode() + (message?.hashCode() ?: 0)

    override fun toString(): String = "SourceError.${this::class.simpleName}: $message"

    class BadAddress : SourceError("That doesn't look like a server address.")

    /**
     * The message names only the host; the underlying failure stays in the cause.
     */
    class Unreachable(val host: String, cause: Throwable? = null) :
        SourceError("Couldn't reach $host. Check the address, and that this device can reach it.", cause)

    /** The server answered with an error status. */
    class Server(val status: Int) :
        SourceError("The server returned an error (HTTP $status).")

    /** The server answered, but not in a shape we understand. */
    class UnexpectedResponse :
        SourceError("The server answered in a way Riffalong doesn't understand.")

    class SignInFailed :
        SourceError("The server didn't accept that username and password.")

    class DownloadsNotAllowed :
        SourceError("This server doesn't allow downloads for your account. Its owner can turn them on.")

    class NotAudio :
        SourceError("That track isn't an audio file Riffalong can open.")
}
