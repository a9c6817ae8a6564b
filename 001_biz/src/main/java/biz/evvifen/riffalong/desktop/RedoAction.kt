/*
 * Exposes TabEditor.redo as a plain () -> Unit callback bound to one editor.
 */
package biz.evvifen.riffalong.desktop

internal class RedoAction(private val editor: TabEditor) : () -> Unit { override operator fun invoke() = editor.redo() }
