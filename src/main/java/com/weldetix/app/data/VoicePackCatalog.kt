/*
 * Lists every downloadable voice pack and speech-recognition pack as a fixed VoicePackSpec, each
 * with the files to fetch. The id constants are used as the spec ids, and findById looks packs up
 * by these ids. Both ZipVoice packs use the ZIPVOICE_CLONE architecture and add the same bare
 * vocos_24khz.onnx artifact, so they differ mainly in their model archive, size and recommended
 * flag. Archives are marked isArchive true, while the single onnx vocoder file is marked false.
 */
package com.weldetix.app.data

/**
 * As a Kotlin object, this catalog and its ALL_PACKS list are created once, when first used, and
 * are shared by all callers.
 */
object VoicePackCatalog {
    /**
     * Each id must be unique within ALL_PACKS, because findById returns only the first match; a
     * duplicate id would hide the later pack.
     */
    const val PACK_XIAOYA_MEDIUM = "piper-xiaoya-medium"
    const val PACK_ZIPVOICE_CLONE = "zipvoice-distill-int8"
    const val PACK_ZIPVOICE_CLONE_FP32 = "zipvoice-distill-fp32"
    const val PACK_ASR_PARAFORMER = "paraformer-zh-small"

    /**
     * The list order is the order findById searches. The entries are piper xiaoya (63.2 MB),
     * ZipVoice int8 (155.7 MB), ZipVoice fp32 (507.3 MB) and Paraformer ASR (74.3 MB).
     * speakerCount is 1 for the fixed voice, 999 for both clone packs and 0 for the recognition
     * pack. Only the piper and int8 packs set recommended to true.
     */
    val ALL_PACKS = listOf(
        VoicePackSpec(
            id = PACK_XIAOYA_MEDIUM,
            title = "小雅 · 标准全精度甜美女声包",
            subtitle = "63.2 MB 未压缩标准版 · 细腻自然小说旁白",
            description = "标准全精度（FP32 Medium）中文女声模型，音色温婉饱满、吐字清晰自然。无需上传参考音频即可开箱畅享小说朗读，也很适合作为双角色朗读中的旁白或女主配音。",
            tags = listOf("标准全精度", "自然女声", "开箱即用"),
            sizeMb = 63.2,
            speakerCount = 1,
            architecture = EngineArchitecture.VITS,
            recommended = true,
            artifacts = listOf(
                DownloadArtifact(
                    url = "https://github.com/k2-fsa/sherpa-onnx/releases/download/tts-models/vits-piper-zh_CN-xiao_ya-medium.tar.bz2",
                    fileName = "vits-piper-zh_CN-xiao_ya-medium.tar.bz2",
                    isArchive = true
                )
            )
        ),
        // 💣 方案A：高性能瘦身包 - 155.7 MB int8 量化版本 (自动拉取 Vocos 24kHz)
        VoicePackSpec(
            id = PACK_ZIPVOICE_CLONE,
            title = "ZipVoice · 离线克隆轻量高速包",
            subtitle = "155.7 MB 全机型高速版 · 上传 5~10 秒声音本地复刻",
            description = "蒸馏量化加速版中英零样本声音克隆引擎（自动包含 Vocos 24kHz 高清声码器）。全品牌手机通用流畅，内存开销低、合成速度比无损包快约 4 倍，日常长时间锁屏听书强烈推荐！",
            tags = listOf("声音克隆", "全机型流畅", "155MB高速"),
            sizeMb = 155.7,
            speakerCount = 999,
            architecture = EngineArchitecture.ZIPVOICE_CLONE,
            recommended = true,
            artifacts = listOf(
                DownloadArtifact(
                    url = "https://github.com/k2-fsa/sherpa-onnx/releases/download/tts-models/sherpa-onnx-zipvoice-distill-int8-zh-en-emilia.tar.bz2",
                    fileName = "sherpa-onnx-zipvoice-distill-int8-zh-en-emilia.tar.bz2",
                    isArchive = true
                ),
                // 💥 附带 Vocos 24kHz 声码器
                DownloadArtifact(
                    url = "https://github.com/k2-fsa/sherpa-onnx/releases/download/vocoder-models/vocos_24khz.onnx",
                    fileName = "vocos_24khz.onnx",
                    isArchive = false
                )
            )
        ),
        // 💣 方案B：原画无损旗舰包 - 507.3 MB fp32 全精度版本 (自动拉取 Vocos 24kHz)
        VoicePackSpec(
            id = PACK_ZIPVOICE_CLONE_FP32,
            title = "ZipVoice · 原画无损克隆大师包",
            subtitle = "507.3 MB 32位全精度 · 高性能旗舰芯片精雕专享",
            description = "未量化的 32 位全精度零样本声音克隆大师模型（自动包含 Vocos 24kHz 高清声码器），完整保留高频泛音与细腻声纹特征。支持与 155MB 高速包共存并在克隆页自由切换。",
            tags = listOf("FP32原画无损", "声纹精雕", "高保真"),
            sizeMb = 507.3,
            speakerCount = 999,
            architecture = EngineArchitecture.ZIPVOICE_CLONE,
            recommended = false,
            artifacts = listOf(
                DownloadArtifact(
                    url = "https://github.com/k2-fsa/sherpa-onnx/releases/download/tts-models/sherpa-onnx-zipvoice-distill-fp32-zh-en-emilia.tar.bz2",
                    fileName = "sherpa-onnx-zipvoice-distill-fp32-zh-en-emilia.tar.bz2",
                    isArchive = true
                ),
                // 💥 附带 Vocos 24kHz 声码器
                DownloadArtifact(
                    url = "https://github.com/k2-fsa/sherpa-onnx/releases/download/vocoder-models/vocos_24khz.onnx",
                    fileName = "vocos_24khz.onnx",
                    isArchive = false
                )
            )
        ),
        // 💣 核心探针：中文 Paraformer ASR 语音转字模型
        VoicePackSpec(
            id = PACK_ASR_PARAFORMER,
            title = "Paraformer · 离线台词识别辅助包",
            subtitle = "克隆上传音频时自动识别参考文字（推荐安装）",
            description = "中文离线语音识别辅助模型。安装后上传参考音频或短视频可一键离线自动提取对应台词文字；不安装也可手动输入参考音频内容。",
            tags = listOf("克隆辅助", "离线ASR", "自动识字"),
            sizeMb = 74.3,
            speakerCount = 0,
            architecture = EngineArchitecture.ASR_PARAFORMER,
            recommended = false,
            artifacts = listOf(
                DownloadArtifact(
                    url = "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/sherpa-onnx-paraformer-zh-small-2024-03-09.tar.bz2",
                    fileName = "sherpa-onnx-paraformer-zh-small-2024-03-09.tar.bz2",
                    isArchive = true
                )
            )
        )
    )

    /**
     * Checks the packs in list order and matches whole ids exactly, case included. For example,
     * findById(PACK_ASR_PARAFORMER) returns the fourth entry, and findById("zipvoice-distill")
     * returns null because a partial id does not match.
     */
    fun findById(id: String): VoicePackSpec? = ALL_PACKS.find { it.id == id }
}
