package biz.evvifen.riffalong.core

import biz.evvifen.riffalong.core.Synth.clicks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TabSyncTest {
    @Test
    fun `the map runs each stretch at its own rate and takes points in and out`() {
        var map = TabTimeMap(offset = 0.5)
        assertEquals(5.5, map.tabTime(5.0))
        map = map.adding(SyncPoint(10.0, 12.0))
        // One point is a plain shift; the offset no longer counts.
        assertEquals(7.0, map.tabTime(5.0))
        map = map.adding(SyncPoint(20.0, 24.0))
        assertEquals(18.0, map.tabTime(15.0), 1e-9)
        assertEquals(15.0, map.audioTime(18.0), 1e-9)
        assertEquals(30.0, map.tabTime(25.0), 1e-9)
        assertEquals(1.2, map.rate(15.0), 1e-9)
        // A point within 1.5 s replaces the old one; one that would run a stretch at over
        // twice the speed drops the point it conflicts with.
        map = map.adding(SyncPoint(20.5, 25.0))
        assertEquals(listOf(10.0, 20.5), map.points.map { it.audioTime })
        map = map.adding(SyncPoint(15.0, 14.0))
        assertEquals(listOf(15.0, 20.5), map.points.map { it.audioTime })
        map = map.removingAt(0)
        assertEquals(listOf(20.5), map.points.map { it.audioTime })
        assertEquals(0.5, map.removingAll().tabTime(0.0))

        // Detected points give way to the user's and never make the map run backwards.
        val merged = TabTimeMap(listOf(SyncPoint(10.0, 10.0))).withAutomatic(
            listOf(SyncPoint(10.5, 11.0, automatic = true), SyncPoint(20.0, 20.0, automatic = true), SyncPoint(19.0, 25.0, automatic = true)),
        )
        assertEquals(listOf(10.0 to false, 20.0 to true), merged.points.map { it.audioTime to it.isAutomatic })
    }

    @Test
    fun `the aligner finds how late the audio plays the tab`() {
        val rate = 22050.0
        // Irregular onsets, so only one shift lines them up.
        val onsets = List(30) { k -> 0.4 + k * 0.6 + (k * k % 5) * 0.07 }
        val late = 1.3
        val stem = Synth.silence(22.0, rate).clicks(onsets.map { it + late }, rate = rate)

        val result = TabAligner.align(mapOf("drums" to onsets.toDoubleArray()), mapOf("drums" to stem), rate,
            window = 20.0, offsetRange = -5.0..5.0)!!

        val map = TabTimeMap(offset = result.offset)
        assertEquals(onsets[3], map.tabTime(onsets[3] + late), 0.03, "offset ${result.offset}")
        assertTrue(result.confidence > 0.3, "confidence ${result.confidence}")
        // A track with too few onsets can't be aligned.
        assertNull(TabAligner.align(mapOf("drums" to onsets.take(5).toDoubleArray()), mapOf("drums" to stem), rate))
    }
}
