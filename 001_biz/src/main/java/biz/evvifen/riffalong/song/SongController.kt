package biz.evvifen.riffalong.song

import kotlin.math.abs

/** Label for [semitones]: "Original pitch", "+3 semitones", "-1 semitone". */
fun pitchName(semitones: Int): String =
    if (semitones == 0) "Original pitch"
    else "${if (semitones > 0) "+$semitones" else "$semitones"} " +
        "semitone" + if (abs(semitones) == 1) "" else "s"
