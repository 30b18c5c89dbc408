package se.renmera.billjudknapp

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.core.view.children
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Works the Compose screen through its semantics tree as a person would: finds nodes by their
 * text, clicks them, or presses and releases them with real touch events.
 */
class ScreenDriver(private val activity: Activity) {
    private fun composeRoot(view: View): ViewRootForTest? =
        view as? ViewRootForTest ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { composeRoot(it) }

    /** The screen's compose view, LocalView to the composition. */
    val view: View get() = composeRoot(activity.window.decorView) as View

    private fun roots(): List<ViewRootForTest> {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        return listOfNotNull(view as ViewRootForTest, dialog?.window?.decorView?.let { composeRoot(it) })
    }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    private fun find(text: String): Pair<ViewRootForTest, SemanticsNode>? = roots().firstNotNullOfOrNull { root ->
        nodes(root.semanticsOwner.rootSemanticsNode)
            .firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
            ?.let { root to it }
    }

    fun shows(text: String): Boolean = find(text) != null

    /** Whether the node is selected or switched on. */
    fun selected(text: String): Boolean = find(text)!!.second.config.let {
        it.getOrNull(SemanticsProperties.Selected) == true || it.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.On
    }

    fun click(text: String) {
        val (_, node) = find(text) ?: error("no node shows $text")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Presses the node; the returned function releases it. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun press(text: String): () -> Unit {
        // Nothing draws here, so what was just composed is laid out by hand before it is touched.
        (view as ViewRootForTest).measureAndLayoutForTest()
        val (root, node) = find(text) ?: error("no node shows $text")
        val center = node.boundsInRoot.center
        val downTime = SystemClock.uptimeMillis()
        fun touch(action: Int) {
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, center.x, center.y, 0)
            root.view.dispatchTouchEvent(event)
            event.recycle()
            idle()
        }
        touch(MotionEvent.ACTION_DOWN)
        return { touch(MotionEvent.ACTION_UP) }
    }

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Runs what is due on the main looper until [done] holds, letting background writes land, and
     * then once more, so the effects that the last recomposition launched have run.
     */
    fun idle(done: () -> Boolean = { true }) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        error("condition not met")
    }
}
