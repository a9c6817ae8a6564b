/*
 * Marks tutorial targets and shows the desktop tutorial bubble beside them. The coached modifier
 * records each marked control's window bounds in the controller's coachTargets map and draws a
 * pulsing ring on the control whose step is current. CoachBubble reads the same map to place its
 * popup, so a target must be laid out before the bubble can sit beside it. Without recorded bounds
 * the bubble falls back to a spot low in the centre of the window. Coach text is rewritten from
 * touch wording to mouse wording before it is shown.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider

import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.tutorial.Tutorial

/**
 * Records this control's window bounds in [SongController.coachTargets] under [step], and draws a
 * pulsing ring around it while [step] is the current coach step.
 */
fun Modifier.coached(step: Tutorial.Step, c: SongController): Modifier = composed {
    // Only the control whose step matches the controller's current coach step gets the ring, so
    // each step highlights one control.
    val active = c.coachStep == step
    val ring = if (active) {
        // The ring alpha breathes from 1 down to 0.3 over 900 ms and back, repeating forever;
        // inactive controls keep a fixed 0 and are never drawn.
        val pulse = rememberInfiniteTransition(label = "coach")
        pulse.animateFloat(
            1f, 0.3f,
            infiniteRepeatable(tween(900), RepeatMode.Reverse),
            label = "breath",
        ).value
    } else {
        0f
    }
    // Bounds are recorded when Probe.on is false, or when it is true and LocalProbing.current is
    // also true.
    val recordBounds = !Probe.on || LocalProbing.current
    onGloballyPositioned {
        // Writes only when the bounds have changed, so an unchanged layout leaves the map entry
        // untouched.
        if (recordBounds && c.coachTargets[step] != it.boundsInWindow()) {
            c.coachTargets[step] = it.boundsInWindow()
        }
    }.drawWithContent {
        drawContent()
        if (active) {
            // The ring sits 5 dp outside the control on every side, and its corner radius equals
            // the control's height, which gives rounded ends.
            val pad = 5.dp.toPx()
            drawRoundRect(
                color = theme.mark.copy(alpha = ring),
                topLeft = Offset(-pad, -pad),
                size = Size(size.width + 2 * pad, size.height + 2 * pad),
                cornerRadius = CornerRadius(size.height),
                style = Stroke(width = 2.dp.toPx()),
            )
        }
    }
}

/** Swaps the touch gesture words in the coach text for mouse terms. */
private fun forAMouse(text: String) = text
    .replace("Double-tap", "Double-click")
    .replace("double-tap", "double-click")
    .replace("Touch and hold", "Right-click")
    .replace("touch and hold", "right-click")
    .replace("Tap", "Click")
    .replace(" tap ", " click ")
    .replace(" tap", " click")

/** Tutorial bubble for the desktop: placed near the step's target, with a Skip tour pill, a
 *  Show me pill when the step has an action, and a Finish button on the last step. */
@Composable
fun CoachBubble(state: DesktopState, c: SongController, step: Tutorial.Step) {
    val target = c.coachTargets[step]
    // The gap is converted to pixels here because calculatePosition runs outside composition and
    // cannot read LocalDensity.
    val gapPx = with(LocalDensity.current) { 14.dp.roundToPx() }
    Popup(
        popupPositionProvider = object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                // With no recorded bounds the bubble is centred across the window with its top at
                // 62% of the height, e.g. 496 px in an 800 px window.
                if (target == null) {
                    return IntOffset(
                        (windowSize.width - popupContentSize.width) / 2,
                        (windowSize.height * 0.62f).toInt(),
                    )
                }
                // Centred on the target, then clamped 16 px from both edges; e.g. target centre
                // 1150, popup 400 wide, window 1200 gives 950, clamped to 784.
                val x = (target.center.x - popupContentSize.width / 2).toInt()
                    .coerceIn(16, (windowSize.width - popupContentSize.width - 16).coerceAtLeast(16))
                // Bottom-half targets: bubble above; top-half targets: bubble below.
                val y = if (target.center.y > windowSize.height / 2) {
                    target.top.toInt() - popupContentSize.height - gapPx
                } else {
                    target.bottom.toInt() + gapPx
                }
                // Clamping y keeps a bubble placed above a high target from starting off the top
                // of the window.
                return IntOffset(x, y.coerceAtLeast(0))
            }
        },
        // No click-outside dismiss.
    ) {
        Column(
            Modifier
                .width(340.dp)
                .background(theme.raised, RoundedCornerShape(14.dp))
                .border(1.dp, theme.mark.copy(alpha = 0.7f), RoundedCornerShape(14.dp))
                .padding(14.dp)
                .probe("coach"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // On the last step the Skip tour pill is hidden and a Finish button is shown instead.
            val last = step == Tutorial.Step.entries.last()
            Row {
                // Ordinals start at 0, so the first step reads "Step 1 of N".
                Text("Step ${step.ordinal + 1} of ${Tutorial.Step.entries.size}",
                    style = Type.small.copy(color = theme.mark))
                Spacer(Modifier.weight(1f))
                if (!last) WordPill("Skip tour", { c.skipTour(step) }, height = 24.dp)
            }
            Text(forAMouse(c.coachText(step)), style = Type.body)
            // On the Tracks step, Show me opens the Sections panel.
            val showMe = if (step == Tutorial.Step.Tracks) {
                ({ state.panel = SidePanel.Sections })
            } else {
                // A null action from the controller means this step gets no Show me pill.
                c.showMe(step)
            }
            // The button row appears only if there is something to put in it.
            if (showMe != null || last) {
                Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    showMe?.let { action ->
                        WordPill("Show me", action, Modifier.probe("coach.showMe"))
                    }
                    if (last) PrimaryButton("Finish", c::finishTour)
                }
            }
        }
    }
}
