/*
 * Declares a two-value enum whose constants are Play and Fix.
 */
package biz.evvifen.riffalong.desktop

enum class Mode { Play, Fix }
