/*
 * Describes, as a JNA structure, the callback table through which native code reaches a Kotlin
 * SongProvider. It has six slots: free and clone manage handle lifetime, and one slot serves each
 * provider method. uniffiSetValue replaces every slot with the ones from another table.
 */
package biz.evvifen.riffalong.sync.native_

import com.sun.jna.Structure

/**
 * JNA lays the fields out in native memory in this order, so the list must match the native
 * struct's field order.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "catalog", "songFile", "isAllowed", "log")
open class UniffiVTableCallbackInterfaceSongProvider(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var catalog: UniffiCallbackInterfaceSongProviderMethod0? = null,
    @JvmField var songFile: UniffiCallbackInterfaceSongProviderMethod1? = null,
    @JvmField var isAllowed: UniffiCallbackInterfaceSongProviderMethod2? = null,
    @JvmField var log: UniffiCallbackInterfaceSongProviderMethod3? = null,
) : Structure() {
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceSongProvider) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        catalog = other.catalog
        songFile = other.songFile
        isAllowed = other.isAllowed
        log = other.log
    }

    /**
     * The Structure.ByValue marker makes JNA pass the table as a struct value rather than a
     * pointer, which is how the init call in register receives it.
     */
    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        catalog: UniffiCallbackInterfaceSongProviderMethod0? = null,
        songFile: UniffiCallbackInterfaceSongProviderMethod1? = null,
        isAllowed: UniffiCallbackInterfaceSongProviderMethod2? = null,
        log: UniffiCallbackInterfaceSongProviderMethod3? = null,
    ): UniffiVTableCallbackInterfaceSongProvider(uniffiFree, uniffiClone, catalog, songFile, isAllowed, log,), Structure.ByValue
}
