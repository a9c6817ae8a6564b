/*
 * Scripts the tutorial's speed-trainer steps: it opens the trainer with a right-click, switches it
 * on, closes it with Done, then loops a bar and plays so the speed climbs.
 */
package biz.evvifen.riffalong.desktop

/** Speed trainer: a staircase plan, pushing the speed up as the loop repeats. */
internal suspend fun TutorialRun.playSpeedSteps() {
    line(
        "The speed trainer starts a loop slow and speeds it up as you go. " +
            "Right-click the speed to open it.",
    )
    rightClick("speed")
    hold(600)
    awaitLine()

    line(
        "Turn it on and set the plan: where it starts, where it ends, and how fast it climbs. " +
            "The staircase is that plan.",
    )
    click("switch.Speed up while looping")
    click("tip.Less Every")
    awaitLine()

    line("It says how long that takes, in loops. Then loop some bars and play.")
    hold(800)
    awaitLine()
    click("primary.Done")

    // Uses the same bar choice as the loop steps: the first bar that starts after 8.0.
    val bar = c.practice.bars.first { it.start > 8.0 }.bar
    clickBar(bar, 2)
    hold(600)
    state.playPause()
    line(
        "Each time the loop comes round, the speed goes up a step, " +
            "and the app tells you where it's got to.",
    )
    // This long hold lets the loop repeat, so each speed step-up shows.
    hold(9000)
    awaitLine()
    state.playPause()
}
