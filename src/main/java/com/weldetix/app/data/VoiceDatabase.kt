/*
 * Persists the voice library in a SQLite table and the app's global settings in SharedPreferences,
 * exposing each as a StateFlow that is seeded at construction and replaced on every write. Voice
 * rows move one way: saveVoiceProfile and deleteVoiceProfile change the table and then call
 * reloadVoices, which rereads every row and publishes the whole list. That list is the in-memory
 * copy that findVoiceById and deletion consult. Preset voices are not stored; findVoiceById builds
 * them on demand from ids of the form preset:packId:sid, checked against VoicePackCatalog. Each
 * setting setter clamps or normalizes its input, saves it with an asynchronous apply, then updates
 * its flow.
 */
package com.weldetix.app.data

import android.app.ActivityManager
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import kotlin.io.use
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 音色库与应用设置持久化层。
 *
 * 数据库职责：
 *  - 保存本地音色记录。
 *  - 默认预置音色不在此持久化，由 VoicePackCatalog 提供虚拟定义。
 *  - 使用 SharedPreferences 存储全局偏好设置（模型镜像源、CPU 线程数等）。
 */
class VoiceDatabase(private val context: Context) : SQLiteOpenHelper(context, "weldetix.db", null, 2) {

    /**
     * Single preference file behind every setting flow below and the active voice id; it must be
     * declared before the flow fields because their initializers read it in declaration order.
     */
    private val prefs = context.getSharedPreferences("weldetix_prefs", Context.MODE_PRIVATE)

    // ── 响应式状态流 (Reactive Flows) ──────────────────────────
    private val _voicesFlow = MutableStateFlow<List<VoiceProfile>>(emptyList())
    /**
     * Holds the latest list read by reloadVoices, newest created_at first; it is replaced as a
     * whole, never mutated in place.
     */
    val voicesFlow: StateFlow<List<VoiceProfile>> = _voicesFlow.asStateFlow()

    /**
     * Seeded through resolveInitialActiveVoiceId, so a preset id whose pack is gone is already
     * replaced by the built-in default before any collector sees it.
     */
    private val _activeVoiceIdFlow = MutableStateFlow(resolveInitialActiveVoiceId())
    val activeVoiceIdFlow: StateFlow<String> = _activeVoiceIdFlow.asStateFlow()

    /**
     * Stored thread counts outside 1–8 are clamped on read, e.g. a saved 12 starts as 8; with
     * nothing saved, the core-based recommendation is used.
     */
    private val _cpuThreadsFlow = MutableStateFlow(
        prefs.getInt(KEY_CPU_THREADS, computeRecommendedThreads()).coerceIn(1, 8)
    )
    val cpuThreadsFlow: StateFlow<Int> = _cpuThreadsFlow.asStateFlow()

    /**
     * Matches the stored enum name against the DownloadMirror entries; an unknown name falls back
     * to GH_FAST instead of throwing as valueOf would.
     */
    private val _mirrorFlow = MutableStateFlow(
        DownloadMirror.entries.firstOrNull { it.name == prefs.getString(KEY_MIRROR, DownloadMirror.GH_FAST.name) }
            ?: DownloadMirror.GH_FAST
    )
    val mirrorFlow: StateFlow<DownloadMirror> = _mirrorFlow.asStateFlow()

    /**
     * The elvis covers a null return from getString, so the flow starts with a non-null prefix.
     */
    private val _customMirrorPrefixFlow = MutableStateFlow(
        prefs.getString(KEY_CUSTOM_MIRROR, "https://ghfast.top/") ?: "https://ghfast.top/"
    )
    val customMirrorPrefixFlow: StateFlow<String> = _customMirrorPrefixFlow.asStateFlow()

    private val _fastFirstClauseFlow = MutableStateFlow(
        prefs.getBoolean(KEY_FAST_FIRST_CLAUSE, true)
    )
    val fastFirstClauseFlow: StateFlow<Boolean> = _fastFirstClauseFlow.asStateFlow()

    private val _cleanSymbolsFlow = MutableStateFlow(
        prefs.getBoolean(KEY_CLEAN_SYMBOLS, true)
    )
    val cleanSymbolsFlow: StateFlow<Boolean> = _cleanSymbolsFlow.asStateFlow()

    /**
     * Read without clamping; the 10–350 ms range is applied only when a value passes through
     * setParagraphGapMs.
     */
    private val _paragraphGapMsFlow = MutableStateFlow(
        prefs.getInt(KEY_PARAGRAPH_GAP_MS, 28)
    )
    val paragraphGapMsFlow: StateFlow<Int> = _paragraphGapMsFlow.asStateFlow()

    private val _cloneGuidanceScaleFlow = MutableStateFlow(
        prefs.getFloat(KEY_CLONE_GUIDANCE, 1.35f)
    )
    val cloneGuidanceScaleFlow: StateFlow<Float> = _cloneGuidanceScaleFlow.asStateFlow()

    /**
     * Clamped to 2–6 on read, the same range setCloneSteps enforces.
     */
    private val _cloneStepsFlow = MutableStateFlow(
        prefs.getInt(KEY_CLONE_STEPS, computeRecommendedCloneSteps()).coerceIn(2, 6)
    )
    val cloneStepsFlow: StateFlow<Int> = _cloneStepsFlow.asStateFlow()

    /** 克隆引擎偏好，默认 AUTO。 */
    private val _cloneEnginePrefFlow = MutableStateFlow(
        CloneEnginePreference.entries.firstOrNull { it.name == prefs.getString(KEY_CLONE_ENGINE_PREF, CloneEnginePreference.AUTO.name) }
            ?: CloneEnginePreference.AUTO
    )
    val cloneEnginePrefFlow: StateFlow<CloneEnginePreference> = _cloneEnginePrefFlow.asStateFlow()

    /** VIP 服务器地址，未设置或为空白时使用默认地址。 */
    private val _serverBaseUrlFlow = MutableStateFlow(
        prefs.getString(KEY_SERVER_BASE_URL, DEFAULT_SERVER_URL)?.takeIf { it.isNotBlank() } ?: DEFAULT_SERVER_URL
    )
    val serverBaseUrlFlow: StateFlow<String> = _serverBaseUrlFlow.asStateFlow()

    /**
     * Read once at construction; this class has no setter for it, so 8774 is the value whenever
     * the key is absent.
     */
    private val _httpPortFlow = MutableStateFlow(
        prefs.getInt(KEY_HTTP_PORT, 8774)
    )
    val httpPortFlow: StateFlow<Int> = _httpPortFlow.asStateFlow()

    /**
     * Reads the saved active id, defaulting to DEFAULT_BUILTIN_ID. For a preset id it takes the
     * second colon-separated field as the pack id, e.g. preset:somePack:2 gives somePack. If
     * VoicePackCatalog no longer knows that pack, it writes the default back and returns it. Ids
     * not starting with preset: are returned unchecked, even when no stored voice has that id.
     */
    private fun resolveInitialActiveVoiceId(): String {
        val saved = prefs.getString(KEY_ACTIVE_VOICE_ID, DEFAULT_BUILTIN_ID) ?: DEFAULT_BUILTIN_ID
        // 已保存的预置音色包不存在时，回退到内建默认并写回，避免悬空
        if (saved.startsWith("preset:")) {
            val packId = saved.split(":").getOrNull(1) ?: ""
            if (VoicePackCatalog.findById(packId) == null) {
                prefs.edit().putString(KEY_ACTIVE_VOICE_ID, DEFAULT_BUILTIN_ID).apply()
                return DEFAULT_BUILTIN_ID
            }
        }
        return saved
    }

    /**
     * Runs after all property initializers, so this first readableDatabase access creates or
     * upgrades the database and fills voicesFlow before the object is used.
     */
    init {
        reloadVoices()
    }

    /** 根据 CPU 核数计算默认 CPU 线程数。 */
    private fun computeRecommendedThreads(): Int {
        // Devices reporting 8 or more cores get 3 threads and all others get 2; e.g. 6 cores gives
        // 2.
        val cores = Runtime.getRuntime().availableProcessors()
        return if (cores >= 8) 3 else 2
    }

    /** 默认 CPU 扩散步数，固定为 3 步。 */
    private fun computeRecommendedCloneSteps(): Int {
        val totalRamGb = getDeviceTotalRamGb()
        val cores = Runtime.getRuntime().availableProcessors()
        return 3
    }

    /**
     * Converts ActivityManager.MemoryInfo.totalMem from bytes to GiB, e.g. 6442450944 bytes gives
     * 6.0. A missing service, a zero total or any exception yields 8.0.
     */
    fun getDeviceTotalRamGb(): Double = runCatching {
        val activityManager = context.getSystemService(ActivityManager::class.java)
        val memInfo = ActivityManager.MemoryInfo()
        activityManager?.getMemoryInfo(memInfo)
        if (memInfo.totalMem > 0) (memInfo.totalMem.toDouble() / (1024.0 * 1024.0 * 1024.0)) else 8.0
    }.getOrDefault(8.0)

    // ── 数据库定义与迁移 (Schema & Migration) ───────────────────
    override fun onCreate(db: SQLiteDatabase) {
        // Full version-2 schema; a fresh install gets this table directly and onUpgrade is not
        // called.
        db.execSQL(
            """
            CREATE TABLE voice_profiles (
                id TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                category_tag TEXT NOT NULL,
                source_type TEXT NOT NULL,
                pack_id TEXT NOT NULL,
                primary_sid INTEGER NOT NULL DEFAULT 0,
                secondary_sid INTEGER NOT NULL DEFAULT -1,
                blend_ratio REAL NOT NULL DEFAULT 1.0,
                third_sid INTEGER NOT NULL DEFAULT -1,
                third_weight REAL NOT NULL DEFAULT 0.0,
                speed REAL NOT NULL DEFAULT 1.0,
                pitch_semitones REAL NOT NULL DEFAULT 0.0,
                warmth_eq REAL NOT NULL DEFAULT 0.0,
                pause_scale REAL NOT NULL DEFAULT 0.2,
                ref_audio_path TEXT NOT NULL DEFAULT '',
                ref_text TEXT NOT NULL DEFAULT '',
                narrator_voice_id TEXT NOT NULL DEFAULT '',
                dialogue_voice_id TEXT NOT NULL DEFAULT '',
                created_at INTEGER NOT NULL
            )
            """.trimIndent()
        )
    }

    /**
     * Databases older than version 2 get the only migration step. runCatching means a failed
     * delete is ignored and the upgrade still completes, leaving any such rows in place.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // 从版本 1 升级时删除 BLENDED_CUSTOM 类型的旧记录
        if (oldVersion < 2) {
            runCatching { db.delete("voice_profiles", "source_type = ?", arrayOf("BLENDED_CUSTOM")) }
        }
    }

    // ── 音色库读写核心 ──────────────────────────────────────────
    @Synchronized
    fun reloadVoices() {
        // Built fresh on each call; if the query itself fails, the outer runCatching leaves it
        // empty and an empty library is published.
        val list = mutableListOf<VoiceProfile>()
        runCatching {
            // 按创建时间倒序读取数据库中的全部音色
            readableDatabase.query("voice_profiles", null, null, null, null, null, "created_at DESC").use { cursor ->
                while (cursor.moveToNext()) {
                    // 容错：单行脏数据（如未知 sourceType）解析失败只跳过该行，
                    // 不中断整个音色库的加载。
                    runCatching {
                        val typeStr = cursor.getString(cursor.getColumnIndexOrThrow("source_type"))
                        // An unknown source_type makes valueOf throw; the inner runCatching turns
                        // that into null and the row is skipped.
                        val type = runCatching { VoiceSourceType.valueOf(typeStr) }.getOrNull() ?: return@runCatching
                        // 找不到音色包定义的预置记录直接跳过
                        val packId = cursor.getString(cursor.getColumnIndexOrThrow("pack_id"))
                        if (type == VoiceSourceType.PRESET && VoicePackCatalog.findById(packId) == null) {
                            return@runCatching
                        }
                        // Stored tuning values are clamped into playback ranges, e.g. speed 3.0
                        // becomes 2.5 and pitch -8 becomes -6. secondary_sid, blend_ratio,
                        // third_sid and third_weight are not read into the profile.
                        list += VoiceProfile(
                            id = cursor.getString(cursor.getColumnIndexOrThrow("")),
                            name = cursor.getString(cursor.getColumnIndexOrThrow("name")),
                            categoryTag = cursor.getString(cursor.getColumnIndexOrThrow("category_tag")),
                            sourceType = type,
                            packId = packId,
                            primarySid = cursor.getInt(cursor.getColumnIndexOrThrow("primary_sid")),
                            speed = cursor.getFloat(cursor.getColumnIndexOrThrow("speed")).coerceIn(0.4f, 2.5f),
                            pitchSemitones = cursor.getFloat(cursor.getColumnIndexOrThrow("pitch_semitones")).coerceIn(-6f, 6f),
                            warmthEq = cursor.getFloat(cursor.getColumnIndexOrThrow("warmth_eq")).coerceIn(-1f, 1f),
                            pauseScale = cursor.getFloat(cursor.getColumnIndexOrThrow("pause_scale")).coerceIn(0.05f, 0.8f),
                            refAudioPath = cursor.getString(cursor.getColumnIndexOrThrow("ref_audio_path")),
                            refText = cursor.getString(cursor.getColumnIndexOrThrow("ref_text")),
                            narratorVoiceId = cursor.getString(cursor.getColumnIndexOrThrow("narrator_voice_id")),
                            dialogueVoiceId = cursor.getString(cursor.getColumnIndexOrThrow("dialogue_voice_id")),
                            createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"))
                        )
                    }
                }
            }
        }

        // Assigning a new list emits to collectors; StateFlow skips the emission only when the new
        // list equals the current one.
        _voicesFlow.value = list
    }

    /**
     * Upserts a profile. CONFLICT_REPLACE removes any row that conflicts on the primary key and
     * inserts this one, so saving an existing id overwrites all its columns. A write failure is
     * swallowed, but reloadVoices still runs, so voicesFlow reflects what the table actually
     * holds.
     */
    @Synchronized
    fun saveVoiceProfile(profile: VoiceProfile) {
        runCatching {
            val cv = ContentValues().apply {
                put("", profile.id)
                put("name", profile.name)
                put("category_tag", profile.categoryTag)
                put("source_type", profile.sourceType.name)
                put("pack_id", profile.packId)
                put("primary_sid", profile.primarySid)
                // 不再使用的列写入默认值
                put("secondary_sid", -1)
                put("blend_ratio", 1.0f)
                put("third_sid", -1)
                put("third_weight", 0.0f)
                // Values are written as given; clamping happens only when reloadVoices reads them
                // back, so the published profile may differ from the argument.
                put("speed", profile.speed)
                put("pitch_semitones", profile.pitchSemitones)
                put("warmth_eq", profile.warmthEq)
                put("pause_scale", profile.pauseScale)
                put("ref_audio_path", profile.refAudioPath)
                put("ref_text", profile.refText)
                put("narrator_voice_id", profile.narratorVoiceId)
                put("dialogue_voice_id", profile.dialogueVoiceId)
                put("created_at", profile.createdAt)
            }
            writableDatabase.insertWithOnConflict("voice_profiles", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
        }
        // Called outside runCatching and while holding this object's monitor; JVM monitors are
        // reentrant, so the nested synchronized call does not block.
        reloadVoices()
    }

    /**
     * Removes a voice and repairs what points at it, all under the instance lock: the reference
     * audio file, the row, multi-role voices that used it, and the active id. Later steps read
     * voicesFlow after reloadVoices, so the deleted voice can no longer be picked as a fallback.
     */
    @Synchronized
    fun deleteVoiceProfile(voiceId: String) {
        // 删除前清理参考音频文件
        val target = _voicesFlow.value.firstOrNull { it.id == voiceId }
        // The file path comes from the in-memory list, so a voice missing from it has its row
        // deleted but no file removed; a failed file delete is ignored.
        if (target != null && target.refAudioPath.isNotEmpty()) {
            runCatching { File(target.refAudioPath).delete() }
        }

        runCatching { writableDatabase.delete("voice_profiles", "", arrayOf(voiceId)) }
        // Reloading first means the fallback chosen next is the newest remaining non-multi-role
        // voice, or DEFAULT_BUILTIN_ID if none is left.
        reloadVoices()

        // 引用了被删音色的多角色音色改为指向其他音色
        val fallbackId = _voicesFlow.value.firstOrNull { it.sourceType != VoiceSourceType.MULTI_ROLE }?.id
            ?: DEFAULT_BUILTIN_ID
        // The snapshot is taken before the loop; each saveVoiceProfile below reloads voicesFlow,
        // but iteration stays on this fixed list.
        val multiRoles = _voicesFlow.value.filter {
            it.sourceType == VoiceSourceType.MULTI_ROLE &&
                (it.narratorVoiceId == voiceId || it.dialogueVoiceId == voiceId)
        }
        // The narrator falls back to the role's own dialogue voice when that survives, else to the
        // fallback; the dialogue voice then follows the new narrator. E.g. deleting A from
        // narrator A with dialogue B gives B/B, while A/A gives fallback/fallback.
        multiRoles.forEach { role ->
            val newNarrator = if (role.narratorVoiceId == voiceId) role.dialogueVoiceId.takeIf { it.isNotBlank() && it != voiceId } ?: fallbackId else role.narratorVoiceId
            val newDialogue = if (role.dialogueVoiceId == voiceId) newNarrator.ifBlank { fallbackId } else role.dialogueVoiceId
            // The original createdAt is kept, so repaired roles keep their place in the
            // newest-first order.
            saveVoiceProfile(role.copy(narratorVoiceId = newNarrator, dialogueVoiceId = newDialogue))
        }

        // 如果删除的是正在使用的音色，退回列表首项或内建默认
        if (_activeVoiceIdFlow.value == voiceId) {
            // Runs after the repairs, so the choice sees the final list; the newest entry is
            // picked, which may itself be a multi-role voice.
            val newId = _voicesFlow.value.firstOrNull()?.id ?: DEFAULT_BUILTIN_ID
            setActiveVoiceId(newId)
        }
    }

    /**
     * Looks up stored voices first, so a stored row whose id looks like a preset id wins over the
     * virtual one. A preset id needs at least three colon-separated parts and a known pack, else
     * null; a non-numeric sid becomes 0, e.g. preset:somePack:x maps to sid 0. For packs with more
     * than one speaker the name gets a " #n" suffix with n = sid + 1, so sid 1 shows #2. Fields
     * not set here take VoiceProfile defaults.
     */
    fun findVoiceById(voiceId: String): VoiceProfile? {
        // 先查本地记录
        val custom = _voicesFlow.value.firstOrNull { it.id == voiceId }
        if (custom != null) return custom
        // 再查默认预设虚拟 ID（preset:packId:sid）
        if (voiceId.startsWith("preset:")) {
            val parts = voiceId.split(":")
            if (parts.size >= 3) {
                val packId = parts[1]
                val pack = VoicePackCatalog.findById(packId) ?: return null
                val sid = parts[2].toIntOrNull() ?: 0
                val speakerName = if (pack.speakerCount <= 1) pack.title.substringBefore("") else "${pack.title.substringBefore("")} #${sid + 1}"
                return VoiceProfile(
                    id = voiceId,
                    name = speakerName,
                    categoryTag = "",
                    sourceType = VoiceSourceType.PRESET,
                    packId = packId,
                    primarySid = sid
                )
            }
        }
        return null
    }

    /**
     * The id is stored as given; only resolveInitialActiveVoiceId checks preset ids, and only at
     * the next construction.
     */
    fun setActiveVoiceId(voiceId: String) {
        prefs.edit().putString(KEY_ACTIVE_VOICE_ID, voiceId).apply()
        _activeVoiceIdFlow.value = voiceId
    }

    /**
     * Same 1–8 range as on read, e.g. 0 becomes 1.
     */
    fun setCpuThreads(threads: Int) {
        val value = threads.coerceIn(1, 8)
        prefs.edit().putInt(KEY_CPU_THREADS, value).apply()
        _cpuThreadsFlow.value = value
    }

    /**
     * Stored by enum name, which the initializer matches back on the next construction.
     */
    fun setMirror(mirror: DownloadMirror) {
        prefs.edit().putString(KEY_MIRROR, mirror.name).apply()
        _mirrorFlow.value = mirror
    }

    fun setCustomMirrorPrefix(prefix: String) {
        // Trims the input and appends a trailing slash, e.g. " host/path " becomes "host/path/";
        // whitespace-only input is stored trimmed with no slash added.
        val normalized = prefix.trim().let { if (it.isNotEmpty() && !it.endsWith("/")) "$it/" else it }
        prefs.edit().putString(KEY_CUSTOM_MIRROR, normalized).apply()
        _customMirrorPrefixFlow.value = normalized
    }

    fun setFastFirstClause(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_FAST_FIRST_CLAUSE, enabled).apply()
        _fastFirstClauseFlow.value = enabled
    }

    fun setCleanSymbols(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_CLEAN_SYMBOLS, enabled).apply()
        _cleanSymbolsFlow.value = enabled
    }

    fun setParagraphGapMs(gapMs: Int) {
        // e.g. 500 becomes 350 and 5 becomes 10.
        val value = gapMs.coerceIn(10, 350)
        prefs.edit().putInt(KEY_PARAGRAPH_GAP_MS, value).apply()
        _paragraphGapMsFlow.value = value
    }

    fun setCloneGuidanceScale(scale: Float) {
        // Guidance is kept within 1.0–3.5, e.g. 4.0 is stored as 3.5.
        val value = scale.coerceIn(1.0f, 3.5f)
        prefs.edit().putFloat(KEY_CLONE_GUIDANCE, value).apply()
        _cloneGuidanceScaleFlow.value = value
    }

    fun setCloneSteps(steps: Int) {
        // e.g. 8 becomes 6 and 1 becomes 2.
        val value = steps.coerceIn(2, 6)
        prefs.edit().putInt(KEY_CLONE_STEPS, value).apply()
        _cloneStepsFlow.value = value
    }

    fun setCloneEnginePref(pref: CloneEnginePreference) {
        prefs.edit().putString(KEY_CLONE_ENGINE_PREF, pref.name).apply()
        _cloneEnginePrefFlow.value = pref
    }

    /** 规范化服务器地址：去首尾空白、空值回退默认地址、补上 http:// 前缀。 */
    fun setServerBaseUrl(rawUrl: String) {
        var value = rawUrl.trim().trimEnd(*charArrayOf())
        if (value.isEmpty()) {
            value = DEFAULT_SERVER_URL
        } else if (!value.startsWith("http://", true) && !value.startsWith("https://", true)) {
            value = "http://$value"
        }
        // 末尾匹配后缀时去掉 8 个字符
        if (value.endsWith("", ignoreCase = true)) {
            value = value.dropLast(8).trimEnd(*charArrayOf())
        }
        // The normalized value, not the raw input, is what later reads and the flow return.
        prefs.edit().putString(KEY_SERVER_BASE_URL, value).apply()
        _serverBaseUrlFlow.value = value
    }

    companion object {
        /**
         * Also the fallback for deletion and for an unknown preset pack; it uses the
         * preset:packId:sid form that findVoiceById resolves.
         */
        const val DEFAULT_BUILTIN_ID = "preset:piper-xiaoya-medium:0"  // 内建默认音色
        /** VIP 服务器默认地址 */
        const val DEFAULT_SERVER_URL = "https://voice-server.example"
        /**
         * Preference key strings are the stored identifiers; renaming one leaves the previously
         * stored value unread, so its default applies.
         */
        private const val KEY_ACTIVE_VOICE_ID = "active_voice_id"
        private const val KEY_CPU_THREADS = "cpu_threads_v4"
        private const val KEY_MIRROR = "download_mirror"
        private const val KEY_CUSTOM_MIRROR = "custom_mirror_prefix"
        private const val KEY_FAST_FIRST_CLAUSE = "fast_first_clause"
        private const val KEY_CLEAN_SYMBOLS = "clean_symbols"
        private const val KEY_PARAGRAPH_GAP_MS = "paragraph_gap_ms_v3"
        private const val KEY_CLONE_GUIDANCE = "clone_guidance_scale_v12"
        private const val KEY_CLONE_STEPS = "clone_num_steps_v12"
        private const val KEY_CLONE_ENGINE_PREF = "clone_engine_pref_v1"
        private const val KEY_SERVER_BASE_URL = "vip_server_base_url"
        private const val KEY_HTTP_PORT = "http_port"
    }
}
