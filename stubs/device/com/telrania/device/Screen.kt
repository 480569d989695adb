// The user's eyes and hands on the stubbed setContent's scene (androidx.activity.compose.ComposeHost):
// reads the visible semantics nodes, taps, types, presses keys and takes screenshots. Each action
// lets the main looper run afterwards.
@file:OptIn(InternalComposeUiApi::class)

package com.telrania.device

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.io.File

/** One visible node: its text (label, value and description joined), and what a user can do with it. */
class Node(val node: SemanticsNode, val text: String, val clickable: Boolean, val editable: Boolean, val enabled: Boolean) {
    override fun toString(): String {
        val state = when (node.config.getOrNull(SemanticsProperties.ToggleableState)) { ToggleableState.On -> " (on)"; ToggleableState.Off -> " (off)"; else -> "" } +
            (if (node.config.getOrNull(SemanticsProperties.Selected) == true) " (selected)" else "") + (if (enabled) "" else " (disabled)")
        return when { editable -> "{$text}$state"; clickable -> "[$text]$state"; else -> text + state }
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun ComponentActivity.host(): ComposeHost = ComposeHost.of(this) ?: error("No content set on $this")

/** The visible nodes with something to show or do, in the order of the layout, dialogs last. */
fun ComponentActivity.nodes(): List<Node> {
    val host = host()
    host.render()
    val screen = host.scene.size!!.let { Rect(0f, 0f, it.width.toFloat(), it.height.toFloat()) }
    return semanticsNodes().mapNotNull { n ->
        val c = n.config
        val bounds = n.boundsInWindow
        if (bounds.width <= 0f || bounds.height <= 0f || !bounds.overlaps(screen)) return@mapNotNull null
        val label = listOfNotNull(c.getOrNull(SemanticsProperties.Text)?.joinToString(" "), c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "))
            .filter { it.isNotEmpty() }.joinToString(" ")
        val text = c.getOrNull(SemanticsProperties.EditableText)?.let { if (label.isEmpty()) "$it" else "$label: $it" } ?: label
        val clickable = SemanticsActions.OnClick in c
        val editable = SemanticsActions.SetText in c
        if (text.isEmpty() && !clickable && !editable) null else Node(n, text, clickable, editable, SemanticsProperties.Disabled !in c)
    }
}

/** Every semantics node of the scene, visible or not, dialogs last. */
fun ComponentActivity.semanticsNodes(): List<SemanticsNode> {
    fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
    return host().semanticsOwners.toList().flatMap { walk(it.rootSemanticsNode) }
}

/** Whether the node's text is [text] or, unless [exact], holds it in any case. */
fun Node.matches(text: String, exact: Boolean) = if (exact) this.text == text else this.text.contains(text, ignoreCase = true)

/** The visible screen as text, a node a line: buttons as `[Go]`, fields as `{Label: value}`. */
fun ComponentActivity.screenText(): String = nodes().joinToString("\n")

private fun ComponentActivity.find(text: String, what: String, nth: Int = 1, ok: (Node) -> Boolean): Node {
    val all = nodes()
    return all.filter(ok).let { n -> n.filter { it.matches(text, true) }.ifEmpty { n.filter { it.matches(text, false) } } }.getOrNull(nth - 1)
        ?: throw AssertionError("No $what \"$text\"${if (nth > 1) " #$nth" else ""} on the screen:\n" + all.joinToString("\n"))
}

/** Clicks the [nth] clickable node, in screen order, whose text or description is (or else contains) [text]. */
fun ComponentActivity.tap(text: String, nth: Int = 1) {
    val node = find(text, "clickable node", nth) { it.clickable }
    if (!node.enabled) throw AssertionError("\"$text\" is disabled:\n" + screenText())
    node.node.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/** Sets the text of the field labelled [label]; a text ending in a newline also presses the field's IME action. */
fun ComponentActivity.type(label: String, text: String) {
    val node = find(label, "text field") { it.editable }.node
    node.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
    node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text.removeSuffix("\n")))
    if (text.endsWith("\n")) node.config.getOrNull(SemanticsActions.OnImeAction)?.action?.invoke()
    idle()
}

/** Presses and releases a key; [androidKeyCode] rides along as the event's native Android KeyEvent. */
fun ComponentActivity.press(key: Key, androidKeyCode: Int = 0) {
    for ((type, action) in listOf(KeyEventType.KeyDown to android.view.KeyEvent.ACTION_DOWN, KeyEventType.KeyUp to android.view.KeyEvent.ACTION_UP)) {
        host().scene.sendKeyEvent(KeyEvent(key, type, nativeEvent = android.view.KeyEvent(action, androidKeyCode)))
        idle()
    }
}

/** Draws the screen as it is now and writes it as a PNG. */
fun ComponentActivity.shot(file: File) {
    host().render()
    file.absoluteFile.parentFile?.mkdirs()
    file.writeBytes(host().png())
}
