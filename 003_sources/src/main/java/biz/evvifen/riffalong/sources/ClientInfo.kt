/*
 * Bundles a device's id and name with the client's version and name, and the client name defaults
 * to "Riffalong".
 */
package biz.evvifen.riffalong.sources

data class ClientInfo(
    val deviceId: String,
    val deviceName: String,
    val clientVersion: String,
    val clientName: String = "Riffalong",
)
