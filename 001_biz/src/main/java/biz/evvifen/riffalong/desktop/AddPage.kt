package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.sources.SourceAccount
import biz.evvifen.riffalong.sources.SourceKind

/** Where the add panel is inside itself. */
sealed interface AddPage {
    /**
     * A page with no state; data object gives it equality and a readable toString.
     */
    data object Sources : AddPage
    /** Search the connected sources. */
    data object Search : AddPage
    /** New account, not yet connected. */
    data class Connect(
        val kind: SourceKind,
        /** The account this replaces, if any. */
        val replacing: SourceAccount? = null,
    ) : AddPage
    /** Amend a connected account. */
    data class Edit(val account: SourceAccount) : AddPage
}
