package biz.evvifen.riffalong.desktop

import java.io.File

/**
 * Callbacks of one tab browser session.
 */
class TabBrowserSession(
    val onFile: (File) -> Unit,
    val onLoaded: () -> Unit,
    val onFound: (Boolean) -> Unit,
    val onProblem: (String) -> Unit,
)
