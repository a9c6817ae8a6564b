package biz.evvifen.riffalong.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * One sync point tying an audio position to a tab position. `audioTime` is in
 * seconds into the audio; `tabTime` is in the tab's own time coordinates.
 * `automatic: true` marks a point the engine filled in.
 *
 * Optional fields are omitted from output when absent.
 *
 * `equals`/`hashCode` compare the doubles numerically, so `-0.0 == +0.0` and
 * `NaN != NaN`.
 */
@Serializable
class SyncPoint private constructor(
    val audioTime: Double,
    val tabTime: Double,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val bar: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val automatic: Boolean? = null,
) {
    /**
     * A false value is stored as null so that `automatic` is left out of the output unless true.
     */
    constructor(audioTime: Double, tabTime: Double, bar: Int? = null, automatic: Boolean = false) :
        this(audioTime, tabTime, bar, if (automatic) true else null)

    /**
     * An absent flag reads as false.
     */
    val isAutomatic: Boolean get() = automatic ?: false

    /**
     * The nullable flag passes through unchanged. An explicit false therefore stays false: it is
     * encoded and is not equal to a point whose flag is null.
     */
    fun copy(audioTime: Double = this.audioTime, tabTime: Double = this.tabTime,
             bar: Int? = this.bar, automatic: Boolean? = this.automatic): SyncPoint =
        SyncPoint(audioTime, tabTime, bar, automatic)

    override fun equals(other: Any?) = other is SyncPoint &&
        audioTime == other.audioTime && tabTime == other.tabTime &&
        bar == other.bar && automatic == other.automatic

    override fun hashCode(): Int {
        // +0.0 normalizes -0.0 -> +0.0 so the hashcode agrees with the
        // numeric ==/equals above.
        var h = (audioTime + 0.0).hashCode()
        h = 31 * h + (tabTime + 0.0).hashCode()
        // A null bar hashes like -1. That only causes a collision; equals still tells them apart.
        h = 31 * h + (bar ?: -1).hashCode()
        h = 31 * h + (automatic?.hashCode() ?: 0)
        return h
    }

    override fun toString(): String =
        "SyncPoint(audioTime=$audioTime, tabTime=$tabTime, bar=$bar, automatic=$automatic)"
}
