/*
 * Declares an empty singleton object with no members.
 */
package biz.evvifen.riffalong.sync.native_

object UniffiWithHandle
