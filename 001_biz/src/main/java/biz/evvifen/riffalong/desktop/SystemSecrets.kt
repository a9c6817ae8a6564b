package biz.evvifen.riffalong.desktop

import android.content.Context

import biz.evvifen.riffalong.sources.SecretStore

import java.io.File

/** With riffalong.data set, secrets go to a test file; otherwise the OS keeps them. */
fun systemSecrets(context: Context, file: String, service: String): SecretStore =
    when {
        // Checked first, so setting the property overrides the platform and keeps tests out of the
        // OS store.
        System.getProperty("riffalong.data") != null ->
            TestSecrets(File(context.filesDir, "$file.test"))
        isMac -> KeychainSecrets(service)
        else -> WindowsSecrets(File(context.filesDir, file))
    }
