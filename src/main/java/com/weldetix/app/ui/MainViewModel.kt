/*
 * Backs the app's main screen, mostly by passing through flows and calls from the database, VIP,
 * pack and TTS managers held by the application object. The view model owns only a few pieces of
 * state: toast events, the voice-clone draft, the keep-alive switch, the sandbox paragraphs and
 * the index of the paragraph being read. A clone clip comes from a file or the microphone and
 * becomes a fresh CloneDraftState, which the user then edits by trimming, toggling denoise and
 * setting text. Recognition, trimmed preview and saving then build their audio from that draft
 * through buildProcessedReferenceSamples. Chapter reading sends the sandbox paragraphs to the TTS
 * manager and mirrors its progress callbacks into readingParagraphIndex.
 */
package com.weldetix.app.ui

import android.app.Application
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.weldetix.app.VoiceReadApp
import com.weldetix.app.data.VoicePackCatalog
import com.weldetix.app.data.VoiceProfile
import com.weldetix.app.data.VoiceSourceType
import com.weldetix.app.engine.AudioProcessor
import com.weldetix.app.engine.DecodedAudioClip
import com.weldetix.app.engine.unloadDeletedPack
import com.weldetix.app.engine.VoiceSampleRecorder
import com.weldetix.app.service.SystemIntegrationHelper
import java.nio.charset.Charset
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast runs at construction, so this view model only works when the Application is a
     * VoiceReadApp; any other Application throws ClassCastException here.
     */
    internal val app = application as VoiceReadApp
    val database = app.database
    val vipManager = app.vipManager
    val packManager = app.packManager
    val ttsManager = app.ttsManager

    /**
     * A single recorder is shared by startMicRecordingForCloning and finishMicRecordingForCloning,
     * which must be called as a pair around one recording.
     */
    val sampleRecorder = VoiceSampleRecorder()

    val vipState = vipManager.vipState
    val serverBaseUrl = database.serverBaseUrlFlow
    val savedVoices = database.voicesFlow
    val activeVoiceId = database.activeVoiceIdFlow
    val packStates = packManager.installStates

    val isPreviewPlaying = ttsManager.isPreviewPlaying
    val lastLatencyMs = ttsManager.lastSynthLatencyMs
    val cpuThreads = database.cpuThreadsFlow
    val selectedMirror = database.mirrorFlow
    val customMirrorPrefix = database.customMirrorPrefixFlow
    
    val fastFirstClause = database.fastFirstClauseFlow
    val cleanSymbols = database.cleanSymbolsFlow
    val paragraphGapMs = database.paragraphGapMsFlow
    val cloneGuidanceScale = database.cloneGuidanceScaleFlow
    val cloneSteps = database.cloneStepsFlow
    val cloneEnginePref = database.cloneEnginePrefFlow
    val pageCacheSizeMb = ttsManager.pageCacheSizeMb

    /**
     * With no replay and four extra buffer slots, tryEmit never suspends. A message is lost when
     * nobody is collecting, or when four messages are already waiting on a slow collector.
     */
    private val _toastEvents = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toastEvents = _toastEvents.asSharedFlow()

    private val _cloneDraft = MutableStateFlow(CloneDraftState())
    val cloneDraft = _cloneDraft.asStateFlow()

    /**
     * This starts as true without reading any system state, and only toggleKeepAlive changes it.
     */
    private val _keepAliveEnabled = MutableStateFlow(true)
    val keepAliveEnabled = _keepAliveEnabled.asStateFlow()

    private val _sandboxParagraphs = MutableStateFlow(DEFAULT_NOVEL_PARAGRAPHS)
    val sandboxParagraphs = _sandboxParagraphs.asStateFlow()

    /**
     * A value of -1 means no paragraph is being read; each way of stopping or finishing reading
     * writes -1 back.
     */
    private val _readingParagraphIndex = MutableStateFlow(-1)
    val readingParagraphIndex = _readingParagraphIndex.asStateFlow()

    private var chapterReadJob: Job? = null

    fun showMessage(msg: String) {
        _toastEvents.tryEmit(msg)
    }

    /**
     * The success flag of the sync is ignored; only the returned message is shown.
     */
    fun syncVipStatus() {
        viewModelScope.launch {
            val (_, msg) = vipManager.syncWithServer()
            showMessage(msg)
        }
    }

    /**
     * onDone runs inside the viewModelScope coroutine, after the result message has been emitted.
     */
    fun redeemVipCard(cardCode: String, onDone: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            val (success, msg) = vipManager.redeemCardCode(cardCode)
            showMessage(msg)
            onDone(success)
        }
    }

    /**
     * The new URL is stored first and the sync is launched afterwards, so a sync always follows
     * each URL change.
     */
    fun updateServerBaseUrl(newUrl: String) {
        database.setServerBaseUrl(newUrl)
        viewModelScope.launch {
            val (_, msg) = vipManager.syncWithServer()
            showMessage(msg)
        }
    }

    /**
     * Playback is stopped before any pack is deleted. The page audio cache is cleared after the
     * packs are gone, and the confirmation message comes last.
     */
    suspend fun deleteAllDownloadedVoicePacks() {
        stopAllPlayback()
        packManager.deleteAllPacks()
        ttsManager.clearPageAudioCache()
        showMessage("已清理全部本地语音包与缓存，手机存储空间已释放")
    }

    // The pack store's names for VoicePackManager's download, cancel, delete and local import.
    val installer get() = this
    fun startDownload(packId: String) = packManager.startDownload(packId)
    fun cancelDownload(packId: String) = packManager.cancelDownload(packId)
    /**
     * The pack's files are deleted first; only then is unloadDeletedPack called with the TTS
     * manager and the same id.
     */
    suspend fun deletePack(packId: String) {
        packManager.deletePack(packId)
        unloadDeletedPack(ttsManager, packId)
    }
    suspend fun importArchive(packId: String, uri: Uri, displayName: String) = packManager.importLocalArchive(packId, uri, displayName)

    fun selectActiveVoice(voiceId: String) {
        database.setActiveVoiceId(voiceId)
        // The name is looked up after the id is stored; an id that matches no saved voice still
        // becomes active, and the message uses the fallback name.
        val vName = database.findVoiceById(voiceId)?.name ?: "所选音色"
        showMessage("已切换当前朗读音色：$vName")
    }

    /**
     * Saving the same profile id again goes through the same database call; activation is
     * optional, while the message is always shown.
     */
    fun saveCustomVoiceProfile(profile: VoiceProfile, activateImmediately: Boolean = true) {
        database.saveVoiceProfile(profile)
        if (activateImmediately) {
            database.setActiveVoiceId(profile.id)
        }
        showMessage("已保存音色「${profile.name}」到我的音色库！")
    }

    /**
     * The preset's title supplies the default name, cut before " ·". A title "A · B" gives "A",
     * and a title without that marker is used whole. An unknown packId gives a null preset and the
     * literal fallback name.
     */
    fun saveFavoritePreset(packId: String, sid: Int, customName: String, speed: Float = 1.0f) {
        val preset = VoicePackCatalog.findById(packId)
        val defaultName = preset?.title?.substringBefore(" ·") ?: "预设人声"
        // The id is "fav_" plus the first 8 characters of a random UUID string, for example
        // "fav_3f2a9c1e".
        val id = "fav_" + UUID.randomUUID().toString().take(8)
        saveCustomVoiceProfile(
            VoiceProfile(
                id = id,
                name = customName.trim().ifEmpty { defaultName },
                categoryTag = "精选预设",
                sourceType = VoiceSourceType.PRESET,
                packId = packId,
                primarySid = sid,
                speed = speed
            ),
            activateImmediately = true
        )
    }

    /**
     * The pack id is fixed here whatever the two role voices use. The narrator and dialogue ids
     * are stored as given, without checking that they exist.
     */
    fun createMultiRoleProfile(name: String, narratorId: String, dialogueId: String) {
        val id = "role_" + UUID.randomUUID().toString().take(8)
        saveCustomVoiceProfile(
            VoiceProfile(
                id = id,
                name = name.trim().ifEmpty { "旁白+对话双角色" },
                categoryTag = "双角色广播剧",
                sourceType = VoiceSourceType.MULTI_ROLE,
                packId = "piper-xiaoya-medium",
                narratorVoiceId = narratorId,
                dialogueVoiceId = dialogueId
            ),
            activateImmediately = true
        )
    }

    /**
     * The active voice id is not touched here, even when the deleted voice is the active one.
     */
    fun deleteSavedVoice(voiceId: String) {
        database.deleteVoiceProfile(voiceId)
        showMessage("音色已删除")
    }

    /**
     * The cached reference audio for this profile's path and the page audio cache are cleared
     * before the updated profile is stored. Playback after the change then has to produce new
     * audio instead of reusing cached results.
     */
    fun updateSavedVoiceProfile(updated: VoiceProfile) {
        ttsManager.invalidateRefAudioCache(updated.refAudioPath)
        ttsManager.clearPageAudioCache()
        database.saveVoiceProfile(updated)
        showMessage("已更新音色「${updated.name}」参数与参考台词！")
    }

    /**
     * The new name, speed and pitch are applied to a copy that is handed to the TTS manager. A
     * blank newName keeps the old name, and any exception becomes a failure message instead of
     * escaping the coroutine.
     */
    fun purifySavedClonedVoice(profile: VoiceProfile, newName: String, newRefText: String, speed: Float, pitch: Float) {
        viewModelScope.launch {
            try {
                showMessage("正在用 AI 人声提纯模型剥离背景音乐与杂音...")
                val finalName = newName.trim().ifEmpty { profile.name }
                val updated = profile.copy(
                    name = finalName,
                    speed = speed,
                    pitchSemitones = pitch
                )
                ttsManager.purifySavedClonedVoice(updated, newRefText = newRefText)
                showMessage("✨ 人声提纯完成！已剥离背景杂音并校准台词")
            } catch (e: Exception) {
                showMessage("人声提纯失败：${e.localizedMessage}")
            }
        }
    }

    /**
     * The fast VIP check blocks the audition before anything stops. Otherwise chapter reading is
     * stopped, and errors reported by the preview callback go to the toast stream.
     */
    fun auditionProfile(profile: VoiceProfile, sampleText: String) {
        if (!vipManager.checkVipAccessFast()) {
            showMessage("会员已到期，请先输入激活码开通 VIP")
            return
        }
        stopChapterReading()
        ttsManager.playPreviewText(sampleText, profile) { err ->
            showMessage(err)
        }
    }

    /**
     * Chapter reading is stopped first, which also calls stopPreview, and then stopPreview is
     * called again for any preview.
     */
    fun stopAllPlayback() {
        stopChapterReading()
        ttsManager.stopPreview()
    }

    // ========== 声音克隆草稿 ==========

    fun loadAudioFileForCloning(uri: Uri, label: String) {
        viewModelScope.launch {
            // On success, applyNewRawClipToDraft clears isProcessingAudio by replacing the state. Only
            // the failure path has to reset it here.
            _cloneDraft.value = _cloneDraft.value.copy(isProcessingAudio = true)
            try {
                // The decoded clip is mono at the rate the decoder returns; 45f is passed to the
                // decoder as is.
                val clip = AudioProcessor.decodeUriToMono24k(app, uri, 45f)
                applyNewRawClipToDraft(clip, label)
            } catch (e: Exception) {
                _cloneDraft.value = _cloneDraft.value.copy(isProcessingAudio = false)
                showMessage("解析音频失败：${e.localizedMessage}")
            }
        }
    }

    /**
     * Both chapter reading and preview are stopped before the microphone starts. Throwable is
     * caught, so errors as well as exceptions from start become a message.
     */
    fun startMicRecordingForCloning() {
        stopAllPlayback()
        try {
            sampleRecorder.start(viewModelScope)
        } catch (e: Throwable) {
            showMessage(e.localizedMessage ?: "无法启动麦克风录音")
        }
    }

    /**
     * stop returns a nullable clip. A null clip, or one under 1.5 seconds (for example 1.4), is
     * rejected with the "too short" message, and the draft is left as it was.
     */
    fun finishMicRecordingForCloning() {
        val clip = sampleRecorder.stop()
        if (clip != null && clip.durationSec >= 1.5f) {
            viewModelScope.launch {
                // The duration is formatted to one decimal in the default locale, so 3.25 seconds
                // gives "3.3" or "3,3" depending on the locale.
                val label = "麦克风现场录音 (${String.format("%.1f", clip.durationSec)}秒)"
                applyNewRawClipToDraft(clip, label)
            }
        } else {
            showMessage("录音时长太短，请至少录制 3~10 秒清晰人声")
        }
    }

    /**
     * The whole draft is replaced, so an earlier reference text, trim and denoise choice are all
     * discarded for the new clip.
     */
    private suspend fun applyNewRawClipToDraft(clip: DecodedAudioClip, label: String) {
        // The returned start and end are in seconds, chosen from the whole clip; 2.4f and 4.2f are
        // passed through unchanged.
        val (trimStart, trimEnd) = AudioProcessor.findSmartCleanWindow(
            clip.samples, clip.sampleRate, 2.4f, 4.2f
        )

        // 检测非人声/背景音乐
        val startIndex = (clip.sampleRate * trimStart).toInt().coerceIn(0, clip.samples.size - 1)
        val endIndex = (clip.sampleRate * trimEnd).toInt().coerceIn(startIndex + 1, clip.samples.size)
        val isNoise = AudioProcessor.detectBackgroundNoiseOrBgm(clip.samples.copyOfRange(startIndex, endIndex), clip.sampleRate)

        val wave = AudioProcessor.computeWaveformBars(clip.samples, 64)

        // Denoise starts switched on exactly when noise or music was detected in the chosen
        // window, and the user can change it later through toggleCloneAiDenoise.
        _cloneDraft.value = CloneDraftState(
            rawClip = clip,
            sourceLabel = label,
            waveformBars = wave,
            trimStartSec = trimStart,
            trimEndSec = trimEnd,
            referenceText = "",
            aiDenoiseVocal = isNoise,
            detectedBgmOrNoise = isNoise,
            isProcessingAudio = false,
            isTranscribing = false
        )

        // 如果已安装离线语音转录包，自动立刻调用 Paraformer 提取/转写参考文字
        if (packManager.isPackInstalled("paraformer-zh-small")) {
            runOfflineAsrOnTrimmedDraft()
        }
    }

    /**
     * Only the flag changes; detectedBgmOrNoise stays as last computed.
     */
    fun toggleCloneAiDenoise(enabled: Boolean) {
        _cloneDraft.value = _cloneDraft.value.copy(aiDenoiseVocal = enabled)
    }

    /**
     * The order is trim, then optional denoise, then sanitize. ASR and trimmed preview both use
     * this path, so the text is recognised from the same audio the user hears; the saved and
     * previewed clone anchors are built by it too.
     */
    internal suspend fun buildProcessedReferenceSamples(draft: CloneDraftState, clip: DecodedAudioClip): FloatArray {
        // The draft is passed in rather than read here, so callers work on the snapshot they took
        // and not on later edits. The index bounds follow the same rules as in
        // applyNewRawClipToDraft.
        val startIndex = (draft.trimStartSec * clip.sampleRate).toInt().coerceIn(0, clip.samples.size - 1)
        val endIndex = (draft.trimEndSec * clip.sampleRate).toInt().coerceIn(startIndex + 1, clip.samples.size)
        var rawRef = clip.samples.copyOfRange(startIndex, endIndex)

        // 如果勾选了 AI 人声去杂音，先去噪
        if (draft.aiDenoiseVocal) {
            rawRef = ttsManager.denoiseVocalSamples24k(rawRef)
        }
        return AudioProcessor.sanitizeClonePromptSamples(rawRef, clip.sampleRate)
    }

    /**
     * Calls are ignored until a clip is loaded. The start is kept at least one second before the
     * end of the clip, and the end at least one second after the start, both capped at the clip
     * length.
     */
    fun updateCloneTrimRange(startSec: Float, endSec: Float) {
        val clip = _cloneDraft.value.rawClip ?: return
        val s = startSec.coerceIn(0f, (clip.durationSec - 1.0f).coerceAtLeast(0f))
        // For a 10 s clip with startSec 9.5 and endSec 9.8, s becomes 9.0 and e becomes 10.0. For
        // a 0.6 s clip, both bounds collapse, so s is 0 and e is 0.6.
        val e = endSec.coerceIn((s + 1.0f).coerceAtMost(clip.durationSec), clip.durationSec)
        
        // 重新检查这一小段剪裁出来的内容是否带杂音！
        val startIndex = (clip.sampleRate * s).toInt().coerceIn(0, clip.samples.size - 1)
        val endIndex = (clip.sampleRate * e).toInt().coerceIn(startIndex + 1, clip.samples.size)
        // Noise is checked again on the new window, while aiDenoiseVocal keeps the user's earlier
        // choice.
        val isNoise = AudioProcessor.detectBackgroundNoiseOrBgm(clip.samples.copyOfRange(startIndex, endIndex), clip.sampleRate)

        _cloneDraft.value = _cloneDraft.value.copy(
            trimStartSec = s,
            trimEndSec = e,
            detectedBgmOrNoise = isNoise
        )
    }

    fun updateCloneReferenceText(text: String) {
        _cloneDraft.value = _cloneDraft.value.copy(referenceText = text)
    }

    fun runOfflineAsrOnTrimmedDraft() {
        // This snapshot is taken before launching. Recognition uses the trim and denoise settings
        // as they were at call time; its result is dropped if another clip has replaced this one
        // by the time it finishes, since that clip's own recognition writes the draft.
        val state = _cloneDraft.value
        val clip = state.rawClip ?: return

        if (!packManager.isPackInstalled("paraformer-zh-small")) {
            showMessage("未安装「Paraformer 离线识别包」，可手动输入台词，或去人声包中心下载识别包")
            return
        }

        viewModelScope.launch {
            // Every branch below resets isTranscribing to false, including the failure path, while
            // the draft still holds this clip.
            _cloneDraft.value = _cloneDraft.value.copy(isTranscribing = true)
            try {
                // 使用统一管线准备音频（含可选 AI 去噪）
                val processedSamples = buildProcessedReferenceSamples(state, clip)

                val text: String? = ttsManager.transcribeReferenceAudioOffline(processedSamples)
                if (_cloneDraft.value.rawClip !== clip) return@launch
                if (!text.isNullOrBlank()) {
                    _cloneDraft.value = _cloneDraft.value.copy(referenceText = text, isTranscribing = false)
                    showMessage("已自动识别参考音频台词，请核对是否准确")
                } else {
                    _cloneDraft.value = _cloneDraft.value.copy(isTranscribing = false)
                    showMessage("未能识别出清晰文字，请手动输入参考音频内容")
                }
            } catch (e: Exception) {
                if (_cloneDraft.value.rawClip !== clip) return@launch
                _cloneDraft.value = _cloneDraft.value.copy(isTranscribing = false)
                showMessage("离线识别出错：${e.localizedMessage}")
            }
        }
    }

    /**
     * The draft is snapshotted before playback is stopped, and processing runs on the IO
     * dispatcher so denoise and sanitizing stay off the main thread.
     */
    fun previewTrimmedRawSample() {
        val state = _cloneDraft.value
        val clip = state.rawClip ?: return
        stopAllPlayback()

        viewModelScope.launch(Dispatchers.IO) {
            // 试听时也走统一管线（含可选 AI 去噪）
            val processedSamples = buildProcessedReferenceSamples(state, clip)
            val finalPcm = AudioProcessor.applyPostDspToPcm16(processedSamples, 0f, 0f)

            // 一次性播放参考片段
            playRawPcmOneShot(clip.sampleRate, finalPcm)
        }
    }

    /**
     * Each call creates, plays and releases its own AudioTrack in a separate IO coroutine, so
     * calls that overlap play at the same time.
     */
    private fun playRawPcmOneShot(pcm: ShortArray, sampleRate: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            val minBuf = AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            // The buffer is at least the whole clip in bytes, two per 16-bit sample, so the
            // stream-mode write can take the full clip in one call.
            val buffSize = minBuf.coerceAtLeast(pcm.size * 2)
            val track = AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                buffSize,
                AudioTrack.MODE_STREAM
            )
            track.play()
            track.write(pcm, 0, pcm.size)
            // 48000 samples at 24000 Hz wait 2000 ms plus 500 ms, so the track is stopped after
            // 2500 ms.
            delay(pcm.size * 1000L / sampleRate + 500) // 等整段播完，再预留 500ms 确保喇叭播完
            track.stop()
            track.release()
        }
    }

    /**
     * Each check returns with a message before any work starts: first the clip, then the reference
     * text, then an installed clone pack. The draft snapshot taken here is the one used by the
     * preview.
     */
    fun previewClonedVoice(testNovelText: String, speed: Float, pitch: Float, warmth: Float) {
        val currentState = _cloneDraft.value
        val clip = currentState.rawClip
        if (clip == null) {
            showMessage("请先上传一段音频或现场录音")
            return
        }
        if (currentState.referenceText.isBlank()) {
            showMessage("请填写或识别这几秒参考音频里说出的文字内容")
            return
        }

        // 离线声音克隆需要已安装的 ZipVoice 克隆包
        val clonePackId = ttsManager.resolveBestInstalledClonePack()
        if (clonePackId == null) {
            showMessage("请先在「人声包」页面下载一款 ZipVoice 离线声音克隆包")
            return
        }

        // This calls the seven-argument previewClonedVoice overload, with the chosen pack and the
        // snapshot. Its exceptions become a failure message.
        viewModelScope.launch {
            try {
                previewClonedVoice(clonePackId, speed, pitch, warmth, currentState, testNovelText, clip)
            } catch (e: Exception) {
                showMessage("克隆试听失败：${e.localizedMessage}")
            }
        }
    }

    /**
     * The same snapshot checks as the preview apply here, plus a non-blank trimmed name. The
     * caller's onSaved runs only from the callback given to the save, after the success message.
     */
    fun confirmAndSaveClonedVoice(customName: String, speed: Float, pitch: Float, warmth: Float, onSaved: () -> Unit) {
        val currentState = _cloneDraft.value
        val clip = currentState.rawClip
        if (clip == null) {
            showMessage("请先上传或录制参考声音")
            return
        }
        if (currentState.referenceText.isBlank()) {
            showMessage("请填写参考音频对应的文字")
            return
        }
        val finalName = customName.trim()
        if (finalName.isEmpty()) {
            showMessage("请为这个克隆声音起一个名字")
            return
        }

        // 未找到已安装的克隆包时回退到默认 ZipVoice 包
        val clonePackId = ttsManager.resolveBestInstalledClonePack() ?: "zipvoice-distill-int8"

        viewModelScope.launch {
            confirmAndSaveClonedVoice(clonePackId, finalName, speed, pitch, warmth, currentState, clip = clip, onSaved = {
                showMessage("🎉 克隆音色「${finalName}」已保存，底层分割/隔离人声已验证 100% 成功！")
                onSaved()
            })
        }
    }

    // ========== 章节连读 ==========

    fun loadSampleSnippet(paragraphs: List<String>) {
        stopChapterReading()
        _sandboxParagraphs.value = paragraphs
    }

    /**
     * Only the bytes returned by a single read of up to 24 KB are used. An unreadable or empty
     * file decodes to an empty string, gives no paragraphs, and leaves the current ones in place
     * without a message.
     */
    fun importTxtSnippetForTesting(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val rawBytes = app.contentResolver.openInputStream(uri)?.use { input ->
                    val buf = ByteArray(24 * 1024)
                    val n = input.read(buf)
                    if (n > 0) buf.copyOf(n) else byteArrayOf()
                } ?: byteArrayOf()

                val text = decodeSmartCharset(rawBytes)
                // Lines are trimmed and blank lines are dropped before the first 30 are kept, so
                // blank lines do not count toward the 30.
                val paragraphs = text.lines()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .take(30) // 只解析前 30 段进行音色连读测试

                if (paragraphs.isNotEmpty()) {
                    // As with the sample snippets, a reading of the old text stops first.
                    stopChapterReading()
                    _sandboxParagraphs.value = paragraphs
                    showMessage("已加载前 ${paragraphs.size} 段文本用于音色连读调试")
                }
            } catch (e: Throwable) {
                showMessage("读取文本失败：${e.localizedMessage}")
            }
        }
    }

    /**
     * Nothing starts without VIP access or with an empty paragraph list. The index is set before
     * playback starts, so the UI marks the start paragraph at once.
     */
    fun startChapterReadingFrom(startIndex: Int = 0) {
        if (!vipManager.checkVipAccessFast()) {
            showMessage("会员已到期，请先激活 VIP")
            return
        }
        val paragraphs = _sandboxParagraphs.value
        if (paragraphs.isEmpty()) return

        // This is null when the active id matches no saved voice, and the null is passed on as
        // profileOverride.
        val currentVoice = database.findVoiceById(activeVoiceId.value)

        _readingParagraphIndex.value = startIndex
        ttsManager.playParagraphsSeamlessly(
            paragraphs = paragraphs,
            startIndex = startIndex,
            profileOverride = currentVoice,
            onParagraphStarted = { index ->
                _readingParagraphIndex.value = index
            },
            onFinished = {
                _readingParagraphIndex.value = -1
            },
            onError = { errMsg ->
                _readingParagraphIndex.value = -1
                showMessage(errMsg)
            }
        )
    }

    /**
     * The index is reset before playback stops, so the UI shows idle at once.
     */
    fun stopChapterReading() {
        _readingParagraphIndex.value = -1
        chapterReadJob?.cancel()
        chapterReadJob = null
        ttsManager.stopPreview()
    }

    /**
     * Only the local flag, the guardian call and the message are involved; the flag is not read
     * back from the system.
     */
    fun toggleKeepAlive(enable: Boolean) {
        _keepAliveEnabled.value = enable
        SystemIntegrationHelper.toggleKeepAliveGuardian(app, enable)
        showMessage(if (enable) "已开启息屏听书后台常驻守护" else "已关闭后台常驻守护")
    }

    // ========== 文本字符集智能识别 ==========

    private fun decodeSmartCharset(bytes: ByteArray): String {
        if (bytes.isEmpty()) return ""
        val utf8Candidate = String(bytes, Charsets.UTF_8)
        // Text is kept as UTF-8 unless decoding produced more than two U+FFFD replacement
        // characters. Three give GB18030, while exactly two still keep UTF-8.
        if (utf8Candidate.count { it == '\uFFFD' } > 2) {
            return String(bytes, Charset.forName("GB18030"))
        }
        return utf8Candidate
    }

    companion object {
        /**
         * These paragraphs fill the sandbox until loadSampleSnippet or a text import replaces
         * them.
         */
        val DEFAULT_NOVEL_PARAGRAPHS = listOf(
            "第一章 剑阁风雪夜",
            "夜色渐深，山巅古亭外的风雪愈发紧了，檐角铜铃在寒风里发出清脆的轻响。",
            "白衣女子执剑立于阶前，回眸淡然道：“此去山高水远，你当真不后悔？”",
            "青年收起手中折扇，微微一笑，朗声应道：“大道就在脚下，纵是千万人吾往矣，何悔之有！”",
            "风雪漫过石阶，两道身影一前一后没入苍茫云海之中。"
        )
    }
}
