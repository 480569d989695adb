// Stand-in for androidx.tv.material3.Button and ButtonDefaults.colors (androidx.tv): a material3 Button
// whose colours follow its focus.
package androidx.tv.material3

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

class ButtonColors internal constructor(
    val containerColor: Color, val contentColor: Color, val focusedContainerColor: Color,
    val focusedContentColor: Color, val disabledContainerColor: Color, val disabledContentColor: Color,
)

object ButtonDefaults {
    /**
     * Unlike the library's, no parameter has a default and there are no pressed colours.
     */
    fun colors(
        containerColor: Color, contentColor: Color, focusedContainerColor: Color, focusedContentColor: Color,
        disabledContainerColor: Color, disabledContentColor: Color,
    ) = ButtonColors(containerColor, contentColor, focusedContainerColor, focusedContentColor, disabledContainerColor, disabledContentColor)
}

/**
 * There is no focus scale, glow or border here, unlike the TV library.
 */
@Composable
fun Button(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, colors: ButtonColors, content: @Composable RowScope.() -> Unit) {
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val m3 = androidx.compose.material3.ButtonDefaults.buttonColors(
        if (focused) colors.focusedContainerColor else colors.containerColor,
        if (focused) colors.focusedContentColor else colors.contentColor,
        colors.disabledContainerColor, colors.disabledContentColor,
    )
    androidx.compose.material3.Button(onClick, modifier, enabled, colors = m3, interactionSource = source, content = content)
}
