/*
 * Exception type with one fixed message about the free plan's monthly song limit.
 */
package biz.evvifen.riffalong.desktop

class OverSongLimit : Exception("Past the free plan's songs for this month.")
