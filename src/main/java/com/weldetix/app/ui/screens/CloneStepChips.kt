/*
 * Chips that write the clone step count and clone engine choice through vm.database and highlight
 * the chip matching the State passed in. A click only stores the value, so the highlight moves
 * once that State later reflects the stored preference. StepsPicker wraps CloneStepChips by
 * running the lambda it returns with the surrounding FlowRow as receiver.
 */
package com.weldetix.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.weldetix.app.data.CloneEnginePreference
import com.weldetix.app.ui.MainViewModel

// Filter chips for choosing how many clone steps are used; the current choice is shown as selected.
internal class CloneStepChips(
    private val vm: MainViewModel,
    private val cloneSteps: State<Int>,
) {
    @Composable
    fun content(): @Composable FlowRowScope.() -> Unit {
        // content() itself draws nothing: it returns this lambda, which callers must run inside a
        // FlowRowScope, as StepsPicker does.
        return {
            val cloneStepsChoice = listOf(
                3 to "⚡ 3步 极速流畅 (推荐)",
                4 to "✨ 4步 原生高保真",
                5 to "5步 整章预缓存精雕"
            )
            // The three options are 3, 4 and 5 steps, in that order; if cloneSteps holds any other
            // number, no chip is shown as selected.
            cloneStepsChoice.forEach { (steps, label) ->
                FilterChip(
                    selected = cloneSteps.value == steps,
                    onClick = { vm.database.setCloneSteps(steps) },
                    label = { CloneStepLabel(label) },
                )
            }
        }
    }
}

@Composable
internal fun CloneStepLabel(label: String) {
    Text(label, style = MaterialTheme.typography.labelMedium)
}

@Composable
internal fun FlowRowScope.StepsPicker(vm: MainViewModel, cloneSteps: State<Int>) {
    // content() builds the lambda and the trailing (this) runs it at once, with this picker's
    // FlowRowScope as receiver.
    CloneStepChips(vm, cloneSteps).content()(this)
}

// Like the step chips: a click only stores the preference, and the highlight follows enginePref.
@Composable
internal fun FlowRowScope.EnginePicker(vm: MainViewModel, enginePref: State<CloneEnginePreference>) {
    // One chip for each enum entry, in declaration order, each labelled with that entry's label.
    CloneEnginePreference.entries.forEach { pref ->
        FilterChip(
            selected = enginePref.value == pref,
            onClick = { vm.database.setCloneEnginePref(pref) },
            label = { CloneStepLabel(pref.label) },
        )
    }
}
