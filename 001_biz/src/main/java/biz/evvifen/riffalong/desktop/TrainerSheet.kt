/*
 * Lets the player set the speed trainer's plan. Every change is written straight to Prefs, and the
 * switch also calls c.trainerToggled. The staircase and the summary line are read from c.trainer,
 * so they show whatever plan the trainer holds. Start and End each step by five percent and are
 * clamped against each other, so they stay at least five percent apart. Step moves by one percent
 * and Every by one loop.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.theme.theme
import kotlin.math.roundToInt

/**
 * The speed trainer: a loop starts slow and speeds up every few passes. The plan is where it
 * starts, where it ends, how much each step adds and how many loops each speed gets; the
 * staircase draws it.
 */
@Composable
fun TrainerSheet(c: SongController) {
    // Clicking outside and Done both hide the sheet by clearing this flag on the controller.
    val close = { c.showingTrainer = false }
    val trainer = c.trainer
    Popup(
        alignment = Alignment.Center,
        onDismissRequest = close,
        properties = PopupProperties(focusable = true),
    ) {
        Column(
            Modifier.width(420.dp).background(theme.raised, RoundedCornerShape(16.dp)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Speed trainer", style = Type.hero)
            MenuSwitch("Speed up while looping", "Starts each new loop slow, and speeds it up as you play it.", Prefs.trainerOn) {
                Prefs.trainerOn = it
                // The preference is stored before the controller is told, so trainerToggled runs
                // after the switch's new value is saved.
                c.trainerToggled()
            }
            Column {
                // Start is never below 25% and stays at least 5% under End. With End at 100% and
                // Start at 95%, pressing + gives 1.0, which is clamped back to 0.95.
                Stepper("Start", percent(Prefs.trainerStart)) { step ->
                    Prefs.trainerStart = hundredths(Prefs.trainerStart + step * 0.05).coerceIn(0.25, Prefs.trainerEnd - 0.05)
                }
                // End is at most 150% and stays at least 5% above Start. At 150%, pressing + gives
                // 1.55, which is clamped back to 1.5.
                Stepper("End", percent(Prefs.trainerEnd)) { step ->
                    Prefs.trainerEnd = hundredths(Prefs.trainerEnd + step * 0.05).coerceIn(Prefs.trainerStart + 0.05, 1.5)
                }
                // Step stays between 1% and 25%, shown with a plus sign, such as "+5%".
                Stepper("Step", "+${percent(Prefs.trainerStep)}") { step ->
                    Prefs.trainerStep = hundredths(Prefs.trainerStep + step * 0.01).coerceIn(0.01, 0.25)
                }
                // Every is a whole number of loops from 1 to 10. One reads "loop"; more read like
                // "3 loops".
                Stepper("Every", if (Prefs.trainerEvery == 1) "loop" else "${Prefs.trainerEvery} loops") { step ->
                    Prefs.trainerEvery = (Prefs.trainerEvery + step).coerceIn(1, 10)
                }
            }
            // The staircase: one bar per speed, as tall as the speed.
            val rates = trainer.rates
            // Bars are aligned to the bottom, so they rise from a common base like stairs.
            Row(Modifier.fillMaxWidth().height(60.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
                for (rate in rates) {
                    // Each bar's height is its rate divided by 1.5, End's upper limit, times 60
                    // dp. A rate of 0.75 draws 30 dp, and 1.5 fills the row. Equal weights split
                    // the width, so a plan with more speeds draws thinner bars.
                    Box(Modifier.weight(1f).height((rate / 1.5 * 60).dp).background(theme.mark.copy(alpha = .7f), RoundedCornerShape(2.dp)))
                }
            }
            // Reports the trainer's own start, end and loop count, not the Prefs values shown
            // above.
            Text(
                "From ${percent(trainer.start)} to ${percent(trainer.end)} in ${trainer.loopReachingEnd} loops.",
                style = Type.small,
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                PrimaryButton("Done", close)
            }
        }
    }
}

/** One setting of the plan, with a button each way; [onStep] gets -1 or +1. */
@Composable
private fun Stepper(name: String, value: String, onStep: (Int) -> Unit) {
    // The name takes the spare width and the value has a fixed 64 dp. This keeps the buttons and
    // numbers lined up from row to row.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(name, style = Type.body, modifier = Modifier.weight(1f))
        // The button labels include the setting's name, giving "Less Start" and "More Start".
        ToolButton(Icons.remove, "Less $name", { onStep(-1) }, size = 26.dp, iconSize = 15.dp)
        Text(value, style = Type.number.copy(textAlign = TextAlign.Center), modifier = Modifier.width(64.dp))
        ToolButton(Icons.add, "More $name", { onStep(1) }, size = 26.dp, iconSize = 15.dp)
    }
}

/** 0.6 reads "60%". */
private fun percent(rate: Double): String = "${(rate * 100).roundToInt()}%"

/** Keeps the plan's numbers free of float drift: 0.6 + 0.05 stays 0.65. */
private fun hundredths(value: Double): Double = (value * 100).roundToInt() / 100.0
