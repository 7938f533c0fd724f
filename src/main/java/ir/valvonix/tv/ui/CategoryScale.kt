/*
 * Graphics-layer block that scales the element to 1.04 on both axes while focused is true and to 1
 * otherwise.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

private class CategoryScale(val focused: MutableState<Boolean>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        layer.scaleX = if (focused.value) 1.04f else 1f
        layer.scaleY = if (focused.value) 1.04f else 1f
    }
}
