/*
 * Exposes TabEditor.undo as a plain () -> Unit callback bound to one editor.
 */
package biz.evvifen.riffalong.desktop

internal class UndoAction(private val editor: TabEditor) : () -> Unit { override operator fun invoke() = editor.undo() }
