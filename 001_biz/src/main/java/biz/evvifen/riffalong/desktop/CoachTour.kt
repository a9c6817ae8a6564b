/*
 * Plays the guided tour as a timed script: it shows each caption, drives named controls with
 * pauses between them, and waits on awaitLine before moving on.
 */
package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.Prefs

internal suspend fun TutorialRun.coachTour() {
    line("New to Riffalong? The tour goes through it on the song Swing Low, one control at a time. Start it from the person icon.")
    // The menu entry is pointed at and then pressed, rather than clicked.
    click("you"); hold(700); moveTo("menu.Take the tour"); press(); hold(1000); awaitLine()
    line("Each step points at a control and waits for you to do what it says.")
    hold(1500)
    click("play"); hold(1400); click("play"); hold(800)
    awaitLine()
    line("Mute your part, and it moves on.")
    click("mute"); hold(1200); click("mute"); awaitLine(); hold(600)
    Prefs.tutorialStep = 1000; hold(300)
}
