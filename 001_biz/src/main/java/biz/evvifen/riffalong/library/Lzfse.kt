package biz.evvifen.riffalong.library

import java.io.IOException

/**
 * A Kotlin implementation of the LZFSE decompressor.
 */
object Lzfse {

    // Magic numbers, written in four bytes.
    // "bvx$" and "bvx-".
    private const val END = 0x24787662 // End of stream
    private const val RAW = 0x2D787662
    // "bvxn" and "bvx2".
    private const val LZVN = 0x6E787662
    private const val V2 = 0x32787662

    private const val L_SYMBOLS = 20 // Literal length codes
    private const val M_SYMBOLS = 20 // Match length codes
    private const val D_SYMBOLS = 64 // Distance codes
    private const val LITERAL_SYMBOLS = 256 // Literal byte tables
    private const val L_STATES = 64
    private const val M_STATES = 64
    private const val D_STATES = 256
    private const val LITERAL_STATES = 1024
    private const val LITERALS_PER_BLOCK = 40000

    // Extra bits and base values of the L, M and D codes. The state tables are
    // built from the frequencies in each block header.
    private val L_BITS = intArrayOf( 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 3, 5, 8)
    private val M_BITS = intArrayOf( 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 5, 8, 11)
    private val L_BASE = intArrayOf( 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 20, 28, 60)
    /**
     * The last codes widen fast: L code 19 covers 60 to 315, and M code 19 covers 312 to 2359.
     */
    private val M_BASE = intArrayOf( 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 24, 56, 312)

    /**
     * Four codes share each width, 0 to 15. For example, codes 4 and 5 take 1 bit from bases 4 and
     * 6, covering 4 to 7.
     */
    private val D_BITS = IntArray(D_SYMBOLS) { it / 4 }
    private val D_BASE = intArrayOf(
         0,    1,    2,    3,    4,    6,    8,    10,   12,   16,   20,   24,   28,   36,   44,   52,
        60,   76,   92,   108,  124,  156,  188,  220,  252,  316,  380,  444,  508,  636,  764,  892,
     1020, 1276, 1532, 1788, 2044, 2556, 3068, 3580, 4092, 5116, 6140, 7164, 8188, 10236, 12284, 14332,
    16380, 20476, 24572, 28668, 32764, 40956, 49148, 57340, 65532, 81916, 98300, 114684, 131068,
    163836, 196604, 229372,
    )

    // Frequency code, indexed by the low five bits of the accumulator: the
    // width of the code and the count it stands for (-1 where the count
    // follows in further bits).
    private val FREQ_BITS = intArrayOf(2, 3, 2, 5, 2, 3, 2, 8, 2, 3, 2, 5, 2, 3, 2, 14, 2, 3, 2, 5, 2, 3, 2, 8, 2, 3, 2, 5, 2, 3, 2, 14)
    private val FREQ_VALUE = intArrayOf(0, 2, 1, 4, 0, 3, 1, -1, 0, 2, 1, 5, 0, 3, 1, -1, 0, 2, 1, 6, 0, 3, 1, -1, 0, 2, 1, 7, 0, 3, 1, -1)

    private fun bad(what: String): Nothing = throw IOException("The song file is damaged ($what).")

    /** Decode one LZFSE stream. The result is always `rawSize` bytes. */
    fun decode(src: ByteArray, srcLength: Int, rawSize: Int): ByteArray {
        val dst = ByteArray(rawSize)
        var s = 0
        var d = 0
        while (true) {
            // The stream must end with the end marker; anything after it is not read.
            if (s + 4 > srcLength) bad("no end")
            when (u32(src, s)) {
                END -> break
                RAW -> {
                    if (s + 8 > srcLength) bad("raw block")
                    val n = u32(src, s + 4)
                    s += 8
                    // A length of 2^31 or more reads as negative here.
                    if (n < 0 || n > srcLength - s || n > rawSize - d) bad("raw block")
                    System.arraycopy(src, s, dst, d, n)
                    s += n
                    d += n
                }
                V2 -> {
                    val res = fse(src, s, srcLength, dst, d, rawSize)
                    s = res[0]
                    d = res[1]
                }
                LZVN -> {
                    if (s + 12 > srcLength) bad("lzvn block")
                    val raw = u32(src, s + 4)
                    val payload = u32(src, s + 8)
                    s += 12
                    if (raw < 0 || payload < 0 || payload > srcLength - s || raw > rawSize - d) bad("lzvn block")
                    lzvn(src, s, s + payload, dst, d, d + raw)
                    s += payload
                    d += raw
                }
                else -> bad("block type")
            }
        }
        // All blocks together must fill exactly rawSize bytes.
        if (d != rawSize) bad("short")
        return dst
    }

    /**
     * Little-endian.
     */
    private fun u32(b: ByteArray, at: Int): Int {
        return (b[at].toInt() and 0xFF) or
            ((b[at + 1].toInt() and 0xFF) shl 8) or
            ((b[at + 2].toInt() and 0xFF) shl 16) or
            ((b[at + 3].toInt() and 0xFF) shl 24)
    }

    /**
     * The low word is masked so its sign bit does not fill the upper half.
     */
    private fun u64(b: ByteArray, at: Int): Long =
        (u32(b, at).toLong() and 0xffffffffL) or (u32(b, at + 4).toLong() shl 32)

    private fun field(v: Long, offset: Int, bits: Int): Int =
        ((v ushr offset) and ((1L shl bits) - 1)).toInt()

    private fun clz(v: Int): Int = Integer.numberOfLeadingZeros(v)

    // State tables packed into one Int each: low 8 bits width `k`, next bits
    // value byte `symbol`, high 16 bits the offset for `next`.
    private fun literalTable(freq: IntArray, from: Int): IntArray {
        val table = IntArray(LITERAL_STATES)
        val nClz = clz(LITERAL_STATES)
        var at = 0
        var sum = 0
        for (i in 0 until LITERAL_SYMBOLS) {
            val f = freq[from + i]
            if (f == 0) continue
            sum += f
            // A total above the state count would overrun the table; a smaller total leaves the
            // last entries zero.
            if (sum > LITERAL_STATES) bad("table")
            val k = clz(f) - nClz
            // Example for f = 3 in 1024 states: k = 30 - 21 = 9 and j0 = 4 - 3 = 1. The first
            // entry reads 9 bits from 512, and the other two read 8 bits from 0 and from 256, so
            // together they cover all 1024 next states.
            val j0 = (2 * LITERAL_STATES shr k) - f
            for (j in 0 until f) {
                table[at++] = if (j < j0) {
                    (((f + j) shl k) - LITERAL_STATES shl 16) or (i shl 8) or k
                } else {
                    (((j - j0) shl (k - 1)) shl 16) or (i shl 8) or (k - 1)
                }
            }
        }
        return table
    }

    // State tables for the value codes. Each state holds four ints: {total
    // bits, value bits, next state base, value base}.
    private fun valueTable(
        states: Int,
        symbols: Int,
        freq: IntArray,
        from: Int,
        vbits: IntArray,
        vbase: IntArray,
    ): IntArray {
        val table = IntArray(states * 4)
        val nClz = clz(states)
        var at = 0
        var sum = 0
        for (i in 0 until symbols) {
            val f = freq[from + i]
            if (f == 0) continue
            sum += f
            if (sum > states) bad("table")
            val k = clz(f) - nClz
            val j0 = (2 * states shr k) - f
            for (j in 0 until f) {
                if (j < j0) {
                    table[at] = k + vbits[i]
                    table[at + 2] = ((f + j) shl k) - states
                } else {
                    table[at] = k - 1 + vbits[i]
                    table[at + 2] = (j - j0) shl (k - 1)
                }
                table[at + 1] = vbits[i]
                table[at + 3] = vbase[i]
                at += 4
            }
        }
        return table
    }

    // One LZFSE block (the v2 layout). Returns {next block start, new output offset}.
    private fun fse(src: ByteArray, start: Int, srcLength: Int, dst: ByteArray, dstStart: Int, dstEnd: Int): IntArray {
        if (start + 32 > srcLength) bad("header")

        val rawBytes = u32(src, start + 4)
        val v0 = u64(src, start + 8)
        val v1 = u64(src, start + 16)
        val v2 = u64(src, start + 24)

        // A value with its top bit set reads as negative and fails the check below.
        val headerSize = field(v2, 0, 32)
        val nLiterals = field(v0, 0, 20)
        val literalPayload = field(v0, 20, 20)
        val nMatches = field(v0, 40, 20)
        val literalBits = field(v0, 60, 3) - 7
        val lmdPayload = field(v1, 40, 20)
        val lmdBits = field(v1, 60, 3) - 7
        if (headerSize < 32 || headerSize > srcLength - start ||
            literalPayload + lmdPayload > srcLength - start - headerSize ||
            nLiterals > LITERALS_PER_BLOCK
        ) bad("header")

        // Frequencies of the L, M and D codes and of the literal bytes, in
        // that order. One accumulator is shared by all of them; a partial byte
        // stays in it between symbols of different widths.
        val freq = IntArray(D_SYMBOLS + M_SYMBOLS + L_SYMBOLS + LITERAL_SYMBOLS)
        var p = start + 32
        val pEnd = start + headerSize
        // A header of exactly 32 bytes carries no table, and every frequency stays zero.
        if (p != pEnd) {
            var accum = 0
            var accumBits = 0
            for (i in freq.indices) {
                while (p < pEnd && accumBits + 8 <= 32) {
                    accum = accum or ((src[p].toInt() and 0xFF) shl accumBits)
                    accumBits += 8
                    p++
                }

                val b = accum and 31
                val n = FREQ_BITS[b]
                freq[i] = when (n) {
                    // The low four bits pick the long forms. An 8-bit code gives 8 to 23 from its
                    // next four bits, and a 14-bit code gives 24 to 1047 from its next ten.
                    8 -> 8 + ((accum ushr 4) and 15)
                    14 -> 24 + ((accum ushr 4) and 1023)
                    else -> FREQ_VALUE[b]
                }
                // Too few bits left means the table ended inside a code.
                if (n > accumBits) bad("frequencies")
                accum = accum ushr n
                accumBits -= n
            }
            // Less than a byte may be left over, and every byte in the table
            // must be used.
            if (accumBits >= 8 || p != pEnd) bad("frequencies")
        }

        val mOff = L_SYMBOLS
        val dOff = mOff + M_SYMBOLS
        val lOff = dOff + D_SYMBOLS

        val literals = literalTable(freq, lOff)
        val lTable = valueTable(L_STATES, L_SYMBOLS, freq, 0, L_BITS, L_BASE)
        val mTable = valueTable(M_STATES, M_SYMBOLS, freq, mOff, M_BITS, M_BASE)
        val dTable = valueTable(D_STATES, D_SYMBOLS, freq, dOff, D_BITS, D_BASE)

        val literalsStart = start + headerSize
        val literalsEnd = literalsStart + literalPayload

        // Literal bytes, decoded with four interleaved states.
        val lit = ByteArray(LITERALS_PER_BLOCK + 64)
        // These are ten-bit fields, so each state is below 1024, the literal table size.
        var states = intArrayOf(
            field(v1, 0, 10),
            field(v1, 10, 10),
            field(v1, 20, 10),
            field(v1, 30, 10),
        )
        val litIn = BitReader(src, literalsEnd, 0, literalBits)
        var i = 0
        // Literals are decoded four at a time, so up to three bytes past nLiterals may be written;
        // the 64 spare bytes in lit take them.
        while (i < nLiterals) {
            // Four literals take at most 4 × 10 = 40 bits, within the 56 left after a flush.
            litIn.flush()
            for (k in 0..3) {
                val e = literals[states[k]]
                states[k] = (e shr 16) + litIn.pull(e and 0xff)
                // toByte keeps bits 8 to 15, the symbol, and drops the offset above it.
                lit[i + k] = (e ushr 8).toByte()
            }
            i += 4
        }

        val lmdEnd = literalsEnd + lmdPayload
        val lmdIn = BitReader(src, lmdEnd, literalsEnd, lmdBits)
        var lState = field(v2, 32, 10)
        var mState = field(v2, 42, 10)
        var dState = field(v2, 52, 10)
        // Unlike the literal states, these 10-bit fields can exceed the smaller L and M tables.
        if (lState >= L_STATES || mState >= M_STATES || dState >= D_STATES) bad("header")

        var litAt = 0
        var d = dstStart
        // Starts invalid, so a first triple without a new distance fails the distance check.
        var distance = -1
        if (rawBytes < 0 || rawBytes > dstEnd - dstStart) bad("too long")
        val blockEnd = dstStart + rawBytes

        var matchIndex = 0
        while (matchIndex < nMatches) {
            // One flush must cover all three codes: at most 6 + 8 bits for L, 6 + 11 for M and 8 +
            // 15 for D. That is 54 bits in all, within the 56 a flush guarantees.
            lmdIn.flush()
            val l = fseValue(lmdIn, lTable, lState); lState = (l ushr 32).toInt(); val length = l.toInt()
            val m = fseValue(lmdIn, mTable, mState); mState = (m ushr 32).toInt(); val match = m.toInt()
            val dd = fseValue(lmdIn, dTable, dState); dState = (dd ushr 32).toInt(); val newD = dd.toInt()
            // A decoded distance of zero keeps the previous one.
            if (newD != 0) distance = newD

            if (litAt + length > lit.size || d + length + match > blockEnd) bad("too long")
            System.arraycopy(lit, litAt, dst, d, length)
            d += length
            litAt += length

            if (distance <= 0 || d - distance < 0) bad("distance")
            // Byte by byte so that a match may overlap its own output: distance 1 with match 5
            // repeats the last byte five times.
            for (k in 0 until match) dst[d + k] = dst[d + k - distance]
            d += match
            matchIndex++
        }
        if (d != blockEnd) bad("short block")
        return intArrayOf(lmdEnd, d)
    }

    // Reads backward from the end of the stream: the first bits come from the last bytes.
    private class BitReader(private val src: ByteArray, private var at: Int, private val start: Int, n: Int) {
        private var accum = 0L
        private var bits = 0

        init {
            if (n != 0) {
                if (at < start + 8) bad("bit stream")
                at -= 8
                accum = u64(src, at)
                // n is the header field minus 7, so 0 down to -7. A negative n discards that many
                // unused top bits of the last eight bytes, e.g. n = -3 leaves 61.
                bits = n + 64
            } else {
                if (at < start + 7) bad("bit stream")
                at -= 7
                var value = 0L
                for (i in 0..6) value = value or ((src[at + i].toLong() and 0xffL) shl (8 * i))
                accum = value
                bits = 56
            }
            // The bit count must be 56 to 63, with no bits set above it.
            if (!(56 <= bits && bits < 64 && (accum ushr bits) == 0L)) bad("bit stream")
        }

        fun flush() {
            // Rounds the free space down to whole bytes so the count ends between 56 and 63. With
            // 40 bits left, 63 - 40 = 23 becomes 16, so two bytes are read and the count becomes
            // 56.
            val n = (63 - bits) and 7.inv() // Whole bytes to refill, at most 56 bits
            val next = at - (n shr 3)
            if (next < 0) bad("bit stream")
            at = next
            var incoming = 0L
            for (i in 0 until (n shr 3)) incoming = incoming or ((src[at + i].toLong() and 0xffL) shl (8 * i))
            accum = if (n == 0) accum else (accum shl n) or incoming
            bits += n
        }

        /**
         * With n = 0 this returns 0, since no bits are set at or above the count.
         */
        fun pull(n: Int): Int {
            bits -= n
            val result = (accum ushr bits)
            accum = if (bits == 0) 0L else (accum and ((1L shl bits) - 1))
            return result.toInt()
        }
    }

    // Returns the new state in the upper 32 bits and the value in the lower 32.
    private fun fseValue(lmdIn: BitReader, table: IntArray, state: Int): Long {
        val e = state * 4
        val both = lmdIn.pull(table[e])
        // The pulled bits hold the state bits above the extra value bits.
        val n = table[e + 2] + (both ushr table[e + 1])   // offset `next`, plus the new bits
        val v = table[e + 3] + (both and ((1 shl table[e + 1]) - 1))  // base value, plus the extra bits
        return (n.toLong() shl 32) or (v.toLong() and 0xffffffffL)
    }

    private fun lzvn(src: ByteArray, start: Int, end: Int, dst: ByteArray, dstBegin: Int, dstEnd: Int) {
        var s = start
        var d = dstBegin
        var distance = 0
        while (s < end) {
            val opc = src[s].toInt() and 0xFF
            var literal = 0
            var match = 0

            if (opc == 6) {                        // End of stream
                if (d != dstEnd) bad("lzvn end")
                return
            } else if (opc == 14 || opc == 22) {   // Nop
                s++
                continue
            } else if (opc in 160..191) {          // Medium distance
                if (s + 3 > end) bad("lzvn length")
                val next = (src[s + 1].toInt() and 0xFF) or ((src[s + 2].toInt() and 0xFF) shl 8)
                literal = (opc ushr 3) and 3
                match = (((opc and 7) shl 2) or (next and 3)) + 3
                distance = next ushr 2
                s += 3
            } else if (opc == 224) {               // Long literal count
                if (s + 2 > end) bad("lzvn length")
                // 16 to 271 literals, beyond the 1 to 15 the opcodes below can give.
                literal = (src[s + 1].toInt() and 0xFF) + 16
                s += 2
            } else if (opc in 225..239) {          // Literal count in the opcode
                literal = opc and 0xF
                s++
            } else if (opc == 240) {               // Long match
                if (s + 2 > end) bad("lzvn length")
                match = (src[s + 1].toInt() and 0xFF) + 16
                s += 2
            } else if (opc in 241..255) {          // Match length in the opcode
                match = opc and 0xF
                s++
            } else if ((opc in 112..127) || (opc in 208..223)) {
                bad("lzvn opcode")
            } else if ((opc and 7) == 7) {         // Large distance
                // Up to three literals, a match of 3 to 10 and a 16-bit little-endian distance.
                if (s + 3 > end) bad("lzvn length")
                literal = opc ushr 6
                match = ((opc ushr 3) and 7) + 3
                distance = (src[s + 1].toInt() and 0xFF) or ((src[s + 2].toInt() and 0xFF) shl 8)
                s += 3
            } else if ((opc and 7) == 6) {         // Previous distance
                // Here that leaves 30, 38, 46, 54 and 62, since 6, 14 and 22 are taken above.
                if (opc < 70) bad("lzvn opcode")
                literal = opc ushr 6
                match = ((opc ushr 3) and 7) + 3
                s++
            } else {                               // Small distance
                if (s + 2 > end) bad("lzvn length")
                literal = opc ushr 6
                match = ((opc ushr 3) and 7) + 3
                // An 11-bit distance, 0 to 2047.
                distance = ((opc and 7) shl 8) or (src[s + 1].toInt() and 0xFF)
                s += 2
            }

            if (s + literal > end || d + literal + match > dstEnd) bad("lzvn length")
            System.arraycopy(src, s, dst, d, literal)
            s += literal
            d += literal

            // A match with length zero and a leftover distance means nothing.
            if (match > 0) {
                // The distance carries over from earlier opcodes. It starts at 0, so a match
                // before any distance fails.
                if (distance <= 0 || d - distance < 0) bad("lzvn distance")
                for (k in 0 until match) dst[d + k] = dst[d + k - distance]
                d += match
            }
        }
        // Running out of input without the end opcode is an error.
        bad("lzvn end")
    }
}
