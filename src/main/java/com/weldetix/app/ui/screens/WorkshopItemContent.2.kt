package com.weldetix.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.weldetix.app.data.CloneEnginePreference
import com.weldetix.app.ui.CloneDraftState
import com.weldetix.app.ui.MainViewModel

/** Full-width workshop list item that wraps the voice-clone controls in an elevated card. */
internal class WorkshopItemContent(
	private val viewModel: MainViewModel,
	private val int8CloneInstalled: Boolean,
	private val fp32CloneInstalled: Boolean,
	private val zipVoiceInstalled: Boolean,
	private val isPlayingState: State<Boolean>,
	private val onSavedJumpToVoices: () -> Unit,
	private val enginePrefState: State<CloneEnginePreference>,
	private val cloneStepsState: State<Int>,
	private val cloneSpeedState: MutableFloatState,
	private val clonePitchState: MutableFloatState,
	private val cloneWarmthState: MutableFloatState,
	private val cloneCfgScaleState: State<Float>,
	private val cloneTestNovelTextState: MutableState<String>,
	private val draftState: State<CloneDraftState>,
	private val cloneVoiceNameState: MutableState<String>,
) {
	/**
	 * As an operator, an instance can be called like a function from a lazy item block.
	 */
	@Composable
	operator fun invoke(scope: LazyItemScope) {
		// The card fills the item's full width.
		ElevatedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
			// Arguments are positional and must follow the parameter order of
			// WorkshopItemCardContent. Neighbouring ones share a type (three Booleans, three
			// MutableFloatState), so a swap still compiles and silently mixes up values. The State
			// holders are passed without reading their values here.
			WorkshopItemCardContent(viewModel, int8CloneInstalled, fp32CloneInstalled, zipVoiceInstalled, isPlayingState, onSavedJumpToVoices, enginePrefState, cloneStepsState, cloneSpeedState, clonePitchState, cloneWarmthState, cloneCfgScaleState, cloneTestNovelTextState, draftState, cloneVoiceNameState)
		}
	}
}
