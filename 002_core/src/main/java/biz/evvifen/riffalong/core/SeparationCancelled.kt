/*
 * Exception that signals stem separation was stopped before it finished.
 */
package biz.evvifen.riffalong.core

class SeparationCancelled : Exception("Stem separation was cancelled")
