/*
 * Builds the default RealFFT for a given size, backed by PackedRealFFT.
 */
package biz.evvifen.riffalong.core

fun makeRealFFT(size: Int): RealFFT = PackedRealFFT(size)
