/*
 * Seals secrets for SecretFile as Base64 of the string's bytes, so open(seal(s)) gives s back.
 */
package biz.evvifen.riffalong.desktop

import java.io.File
import java.util.Base64

/** Plain Base64 sealing, with no encryption. */
internal class TestSecrets(file: File) : SecretFile(file) {
    override fun seal(secret: String): String =
        Base64.getEncoder().encodeToString(secret.toByteArray())

    override fun open(sealed: String): String =
        String(Base64.getDecoder().decode(sealed))
}
