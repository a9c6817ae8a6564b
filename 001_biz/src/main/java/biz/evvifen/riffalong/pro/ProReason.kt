package biz.evvifen.riffalong.pro

/** Why the user is being asked about Pro. */
enum class ProReason(val value: String) {
    /**
     * Each entry carries its own camel-case string in value.
     */
    SongLimit("songLimit"),
    Speed("speed"),
    Pitch("pitch"),
    Trainer("trainer"),
    Upgrade("upgrade"),
}
