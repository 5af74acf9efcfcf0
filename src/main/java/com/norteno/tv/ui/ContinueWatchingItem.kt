/*
 * Renders one poster tile of a continue-watching row inside a lazy list, picked by its position in
 * items. The tile reads two shared int states, the TV focus zone and the continue focused index,
 * to decide whether it is highlighted. On click it passes both states and the item to
 * ContinueWatchingClick. It shows a cropped remote image when the item has an icon URL, with a
 * one-line title below.
 */
package com.norteno.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

class ContinueWatchingItem(
    private val items: List<BrowserItem>,
    private val isTv: Boolean,
    private val tvFocusZone: MutableIntState,
    private val continueFocusedIndex: MutableIntState,
    private val onResumeItem: (BrowserItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy list must be sized from this same items list, because an index past its end
        // throws.
        val item = items[index]
        // Highlighted only on TV, when the zone state is TV_ZONE_CONTINUE and the shared index
        // equals this position. Touch devices never show it.
        val focused = isTv && tvFocusZone.intValue == TV_ZONE_CONTINUE && continueFocusedIndex.intValue == index
        // Remembered so the same click object is reused across recompositions until the index,
        // either state object, the callback or the item changes.
        val onClick = remember(index, tvFocusZone, continueFocusedIndex, onResumeItem, item) {
            ContinueWatchingClick(index, onResumeItem, item, tvFocusZone, continueFocusedIndex)
        }
        Column(
            modifier = Modifier
                .width(76.dp)
                .clickable(
                    onClick = onClick
                )
        ) {
            // An unfocused tile keeps a faint 8% white outline at 1 dp, and focus switches it to
            // FocusedBorder at 2 dp.
            val borderColor = if (focused) FocusedBorder else Color.White.copy(alpha = 0.08f)
            // An aspect ratio of 0.68 makes a 76 dp wide tile about 112 dp tall (76 / 0.68 ≈
            // 111.8), and clipping rounds the image corners too.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.68f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.Black.copy(alpha = 0.28f))
                    .border(
                        BorderStroke(if (focused) 2.dp else 1.dp, borderColor),
                        RoundedCornerShape(10.dp)
                    )
            ) {
                // A blank URL skips the image and leaves only the dark translucent background.
                if (item.iconUrl.isNotBlank()) {
                    AsyncImage(
                        model = item.iconUrl,
                        contentDescription = item.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                text = item.title,
                color = TextMain,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
