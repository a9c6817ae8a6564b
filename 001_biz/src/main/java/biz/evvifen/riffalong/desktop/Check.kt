package biz.evvifen.riffalong.desktop

/**
 * A named assertion: each call hands its name, outcome and detail to
 * [record].
 */
class Check(private val record: (String, Boolean, Any?) -> Unit) {
    /**
     * When no detail is passed, the recorder gets an empty string rather than null.
     */
    operator fun invoke(name: String, ok: Boolean, detail: Any? = "") = record(name, ok, detail)
}
