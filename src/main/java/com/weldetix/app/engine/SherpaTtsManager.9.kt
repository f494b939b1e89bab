package com.weldetix.app.engine

import android.content.Context
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineParaformerModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsZipVoiceModelConfig
import com.weldetix.app.data.EngineArchitecture
import com.weldetix.app.data.VoiceDatabase
import com.weldetix.app.data.VoicePackManager
import com.weldetix.app.data.VoiceProfile
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

class SherpaTtsManager(
  private val context: Context,
  private val database: VoiceDatabase,
  private val packManager: VoicePackManager,
) {
  private companion object {
    const val PLAYBACK_WAV_CACHE_MAX_BYTES: Long = 150L * 1024L * 1024L
    const val PLAYBACK_WAV_TRIM_WATERMARK_RATIO: Double = 0.75
  }

  private val loadedEngines = LinkedHashMap<String, LoadedEngineEntry>()

  private val _pageCacheSizeMb = MutableStateFlow(0.0)

  private val diskCacheDir: File = File(context.filesDir, "playback-cache").apply { mkdirs() }

  private fun getOrLoadStandardEngine(packId: String, arch: EngineArchitecture): OfflineTts? {
    val currentThreads = database.cpuThreadsFlow.value
    // A cached engine is reused only when it was built with the current thread setting. Otherwise
    // it is released and rebuilt, so a thread change takes effect on the next load.
    loadedEngines[packId]?.let { entry ->
      if (entry.threads == currentThreads) {
        return entry.tts
      }
      entry.tts?.release()
      loadedEngines.remove(packId)
    }

    // 加载新引擎前先腾出缓存位置
    trimEngineCacheBeforeInsert()

    val files = packManager.getPackDir(packId).walkTopDown().toList()
    val tokens = files.firstOrNull { it.isFile && it.name == "tokens.txt" }
      ?.absolutePath ?: error("人声包缺少 tokens.txt: $packId")

    // 提取 dict 目录
    val dictDir = files.firstOrNull { it.isDirectory && it.name == "dict" }
      ?.absolutePath ?: ""

    // Names are sorted because the walk order depends on the filesystem. Paths are joined with
    // commas, and an empty string means there is no lexicon.
    val lexicon = files.filter { it.isFile && it.name.startsWith("lexicon") && it.extension == "txt" }
      .sortedBy { it.name }
      .joinToString(",") { it.absolutePath }
      
    // 收集 ruleFsts 参数所需的 .fst 文件
    val ruleFsts = files.filter { it.isFile && it.extension == "fst" }
      .sortedBy { it.name }
      .joinToString(",") { it.absolutePath }

    // 收集 ruleFars 参数所需的 .far 文件
    val ruleFars = files.filter { it.isFile && it.extension == "far" }
      .sortedBy { it.name }
      .joinToString(",") { it.absolutePath }

    val espeakDir = files.firstOrNull { it.isDirectory && it.name == "espeak-ng-data" }
      ?.absolutePath ?: ""

    val modelConfig = when (arch) {
      EngineArchitecture.ZIPVOICE_CLONE -> {
        // ZipVoice 引擎：使用 ZipVoice 专用模型配置
        val isDistillEngine = packId == "zipvoice-distill-fp32"

        // distill 包优先选用非 int8 的模型文件
        val encoderFile = (if (isDistillEngine) files.firstOrNull { it.isFile && it.name.contains("encoder") && !it.name.contains("int8") && it.extension == "onnx" } else null)
          ?: files.firstOrNull { it.isFile && it.name.contains("encoder") && it.extension == "onnx" }
          ?: error("克隆引擎包缺少 encoder.onnx")
          
        val decoderFile = (if (isDistillEngine) files.firstOrNull { it.isFile && it.name.contains("decoder") && !it.name.contains("int8") && it.extension == "onnx" } else null)
          ?: files.firstOrNull { it.isFile && it.name.contains("decoder") && it.extension == "onnx" }
          ?: error("克隆引擎包缺少 decoder.onnx")
          
        val vocosFile = files.firstOrNull { it.isFile && it.name.contains("vocos") && it.extension == "onnx" }
          ?: error("克隆引擎包缺少 vocos 声码器文件")

        var mConfig = OfflineTtsModelConfig()
        mConfig.zipvoice = OfflineTtsZipVoiceModelConfig(
          tokens = tokens,
          encoder = encoderFile.absolutePath,
          decoder = decoderFile.absolutePath,
          vocoder = vocosFile.absolutePath,
          lexicon = lexicon,
          guidanceScale = database.cloneGuidanceScaleFlow.value
        )
        mConfig.debug = false
        mConfig.numThreads = currentThreads
        mConfig.provider = "cpu"
        mConfig
      }
      else -> {
        // This takes the first .onnx file anywhere in the pack tree.
        val modelFile = files.firstOrNull { it.isFile && it.extension == "onnx" }
          ?: error("人声包缺少 ONNX 模型: $packId")
          
        var mConfig = OfflineTtsModelConfig()
        // 其余架构使用 vits 配置槽
        mConfig.vits = OfflineTtsVitsModelConfig(
          model = modelFile.absolutePath,
          lexicon = lexicon,
          tokens = tokens,
          dataDir = espeakDir,
          dictDir = dictDir,
        )
        mConfig.debug = false
        mConfig.numThreads = currentThreads
        mConfig.provider = "cpu"
        mConfig
      }
    }

    val configBuilder = OfflineTtsConfig(
      model = modelConfig,
      ruleFsts = ruleFsts,
      ruleFars = ruleFars,
      silenceScale = 0.14f,
    )
    val tts = OfflineTts(config = configBuilder)
    loadedEngines[packId] = LoadedEngineEntry(packId, currentThreads, tts)
    return tts
  }

  private fun trimEngineCacheBeforeInsert() {
    // This keeps at most two engines once the new one is inserted. The LinkedHashMap is in
    // insertion order, so the first entry is the one loaded earliest, and reusing an engine does
    // not make it newer.
    while (loadedEngines.size >= 2) {
      val firstKey = loadedEngines.entries.first().key
      val entry = loadedEngines.remove(firstKey)
      entry?.tts?.release()
    }
  }

  /** 仅清理 playback-cache 中的 WAV 文件，不动模型缓存（OfflineTts 实例） */
  private fun trimDiskCacheIfNeeded() {
    // If the directory cannot be listed, the method returns without updating the reported size.
    val wavFiles = diskCacheDir.listFiles()
      ?.filter { it.isFile && it.extension == "wav" }
      ?: return
    var diskCacheBytes = wavFiles.sumOf { it.length() }
    if (diskCacheBytes > PLAYBACK_WAV_CACHE_MAX_BYTES) {
      // The limit is 150 MiB, which is 157,286,400 bytes. Trimming stops at 75% of that, which is
      // 117,964,800 bytes, so the trim does not run again on every small addition.
      val watermark = (PLAYBACK_WAV_CACHE_MAX_BYTES * PLAYBACK_WAV_TRIM_WATERMARK_RATIO).toLong()
      // 从最旧的文件开始删除，直到低于水位线
      for (file in wavFiles.sortedBy { it.lastModified() }) {
        val size = file.length()
        // The total only goes down when the delete succeeds, so files that cannot be deleted still
        // count toward the limit.
        if (file.delete()) {
          diskCacheBytes -= size
        }
        if (diskCacheBytes <= watermark) break
      }
    }
    _pageCacheSizeMb.value = diskCacheBytes / (1024.0 * 1024.0)
  }

  // ── ASR 语音识别 ──

  private fun createParaformerRecognizer(): OfflineRecognizer {
    val asrDir = packManager.getPackDir("paraformer-zh-small")

    val files = asrDir.walkTopDown().filter { it.isFile }.toList()
    // The int8 model is preferred, and any other .onnx file is the fallback.
    val modelFile = files.firstOrNull { it.name == "model.int8.onnx" }
      ?: files.firstOrNull { it.extension == "onnx" }
      ?: throw IllegalStateException("识别包缺少 ONNX 模型")
    val tokensFile = files.firstOrNull { it.name == "tokens.txt" }
      ?: throw IllegalStateException("识别包缺少 tokens.txt")

    var featConfig = FeatureConfig()
    featConfig.sampleRate = 16000
    featConfig.featureDim = 80

    var modelConfig = OfflineModelConfig()
    modelConfig.paraformer = OfflineParaformerModelConfig(
      model = modelFile.absolutePath,
    )
    modelConfig.tokens = tokensFile.absolutePath
    modelConfig.modelType = "paraformer"
    // The recognizer always uses two threads and ignores the user's thread setting.
    modelConfig.numThreads = 2
    modelConfig.debug = false
    modelConfig.provider = "cpu"

    var config = OfflineRecognizerConfig()
    config.featConfig = featConfig
    config.modelConfig = modelConfig

    return OfflineRecognizer(config = config)
  }

  /** 生成子音色的指纹，任一影响合成结果的参数变化都会改变指纹 */
  private fun buildSubVoiceFingerprint(voiceId: String): String {
    // A blank id gives an empty fingerprint.
    if (voiceId.isBlank()) {
      return ""
    }
    // A voice id that is not in the database falls back to the bare id.
    val profile: VoiceProfile = database.findVoiceById(voiceId) ?: return voiceId
    // Including the modification time of the reference audio means a replaced file changes the
    // fingerprint. It is 0 when there is no path.
    val refAudioModified = if (profile.refAudioPath.isNotEmpty()) File(profile.refAudioPath).lastModified() else 0L
    return "${profile.id}:${profile.packId}:${profile.primarySid}:${profile.speed}" +
      ":${profile.pitchSemitones}:${profile.warmthEq}:$refAudioModified:" +
      "${profile.refText.hashCode()}"
  }
}
