/*
 * Lists the panels the desktop side area can show.
 */
package biz.evvifen.riffalong.desktop

enum class SidePanel {
  Practice,
  Sections,
}
