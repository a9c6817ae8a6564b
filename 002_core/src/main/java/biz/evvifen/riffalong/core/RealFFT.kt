/*
 * Contract for FFTs that take real samples, split the spectrum into real and imaginary arrays, and
 * invert it.
 */
package biz.evvifen.riffalong.core

interface RealFFT {
    val size: Int
    fun forward(input: FloatArray, real: FloatArray, imag: FloatArray)
    fun inverse(real: FloatArray, imag: FloatArray, output: FloatArray)
}
