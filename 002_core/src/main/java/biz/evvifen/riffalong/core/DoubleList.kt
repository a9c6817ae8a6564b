package biz.evvifen.riffalong.core

/** A dependency-free growable double list (doubles stay unboxed, unlike MutableList<Double>). */
class DoubleList(capacity: Int = 16) {
    /**
     * At least 1, so the doubling in add always grows the array.
     */
    private var values = DoubleArray(maxOf(capacity, 1))
    var size: Int = 0
        private set

    fun add(v: Double) {
        // Doubling keeps the copying cost of add constant on average.
        if (size == values.size) values = values.copyOf(size * 2)
        values[size++] = v
    }

    operator fun get(i: Int): Double = values[i]

    /** The populated prefix as an exact-size array. */
    fun toDoubleArray(): DoubleArray = values.copyOf(size)
}
