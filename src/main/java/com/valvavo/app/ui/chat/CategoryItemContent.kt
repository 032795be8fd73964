/*
 * Draws one selectable category chip for a lazy list item. The item at the given index is cast to
 * Int and used as a position in emojiCategories, whose first element is the chip text. When that
 * position equals the shared selection state, the chip gets a faint primary background, a
 * half-transparent primary border and a bold primary label. Clicking writes the position back into
 * the state through CategoryClickAction, which changes which chip draws as selected.
 */
package com.valvavo.app.ui.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class CategoryItemContent(
    private val items: List<Any?>,
    private val emojiCategories: List<Pair<String, List<String>>>,
    private val selectedCategoryIndex: MutableState<Int>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // A non-Int item throws ClassCastException, and a value outside emojiCategories throws
        // IndexOutOfBoundsException.
        val catIndex = items[index] as Int
        val category = emojiCategories[catIndex]
        val cat = category.first

        val isSelected = selectedCategoryIndex.value == catIndex

        // Category chip
        val chipShape = RoundedCornerShape(12.dp)
        val bgColor =
            if (isSelected) {
                MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
            } else {
                Color.Transparent
            }
        val borderStroke =
            if (isSelected) {
                BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.5f))
            } else {
                null
            }
        // Keyed on catIndex, so the same callback instance is kept across recompositions until
        // this chip shows a different category.
        val onChipClick = remember(catIndex) { CategoryClickAction(catIndex, selectedCategoryIndex) }

        Surface(
            modifier = Modifier.clickable(onClick = onChipClick),
            shape = chipShape,
            color = bgColor,
            border = borderStroke,
        ) {
            CategoryLabel(isSelected, cat)()
        }
    }
}
