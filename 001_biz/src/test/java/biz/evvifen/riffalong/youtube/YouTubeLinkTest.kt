/*
 * Checks YouTubeLink.parse on watch links with and without a scheme or extra query, a short link,
 * a shorts link and a nocookie embed, all giving one video id. A lookalike domain, a YouTube page
 * with no video and plain text must give null, and each input is passed as the assertion message.
 */
package biz.evvifen.riffalong.youtube

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class YouTubeLinkTest {
    @Test
    fun `watch, short, shorts and embed links give the video id, other links none`() {
        for (text in listOf(
            "https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=42",
            "youtube.com/watch?v=dQw4w9WgXcQ",
            "https://youtu.be/dQw4w9WgXcQ?si=abc",
            "https://m.youtube.com/shorts/dQw4w9WgXcQ",
            "https://www.youtube-nocookie.com/embed/dQw4w9WgXcQ",
        )) assertEquals("dQw4w9WgXcQ", YouTubeLink.parse(text)?.videoID, text)
        // "notyoutube.com" contains "youtube.com", so the host must match as a whole domain, not
        // as a substring.
        for (text in listOf("https://notyoutube.com/watch?v=dQw4w9WgXcQ", "https://www.youtube.com/feed", "hello")) {
            assertNull(YouTubeLink.parse(text), text)
        }
    }
}
