/*
 * Draws the header row above the saved voice list, with a title showing the live count of saved
 * profiles on the left and two compact chips on the right. Reading savedVoices.value during
 * composition subscribes the row to that state, so the count redraws whenever the list changes.
 * One chip opens the multi-role dialog by setting a shared MutableState flag passed in by the
 * caller, and the other forwards to the workshop navigation callback.
 */
package com.weldetix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.GroupWork
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldetix.app.data.VoiceProfile
import androidx.compose.foundation.lazy.LazyItemScope

class SavedVoicesHeaderItem(
    private val savedVoices: State<List<VoiceProfile>>,
    private val onJumpToWorkshop: () -> Unit,
    private val showMultiRoleDialog: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // For example, three saved profiles show "(3)", and an empty list shows "(0)".
            Text("我的专属音色库 (${savedVoices.value.size})", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                AssistChip(
                    onClick = { showMultiRoleDialog.value = true },
                    label = { Text("协作排练", fontSize = 11.sp) },
                    leadingIcon = { Icon(Icons.Default.GroupWork, null, Modifier.size(14.dp)) }
                )
                AssistChip(
                    onClick = onJumpToWorkshop,
                    label = { Text("声音工坊", fontSize = 11.sp, fontWeight = FontWeight.Bold) },
                    leadingIcon = { Icon(Icons.Default.Add, null, Modifier.size(14.dp)) }
                )
            }
        }
    }
}
