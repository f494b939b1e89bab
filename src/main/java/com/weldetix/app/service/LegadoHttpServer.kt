/*
 * Runs a loopback-only NanoHTTPD server through which the Legado reader fetches speech; serve
 * routes each request by exact URI to a health check, a config generator, live synthesis,
 * background prefetch or a cloned-voice purify action. Live synthesis merges text, voice id and
 * speed from the query string, a JSON body or a form body. It then resolves a VoiceProfile from
 * VoiceDatabase and asks SherpaTtsManager for WAV bytes under a timeout. Live calls and prefetch
 * share the manager through begin/end live-request markers, and the single prefetch job polls them
 * and yields while any live call is in flight. Connections are dispatched by a bounded executor
 * that init installs at construction, before ensureStarted can accept anything.
 */
package com.weldetix.app.service

import android.util.Log

import com.weldetix.app.VoiceReadApp
import com.weldetix.app.data.VoiceDatabase
import com.weldetix.app.data.VoiceProfile
import com.weldetix.app.data.VoiceSourceType
import com.weldetix.app.engine.AudioProcessor
import com.weldetix.app.engine.SherpaTtsManager

import fi.iki.elonen.NanoHTTPD

import java.net.URLDecoder
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONArray
import org.json.JSONObject

/**
 * 本地Legado (阅读) APP的HTTP TTS服务端，运行在 http://127.0.0.1:8774/legado/tts 上。
 * 使用有界线程池处理连接，合成失败或超时时回传静音 WAV。
 */
class LegadoHttpServer(
    private val database: VoiceDatabase,
    private val ttsManager: SherpaTtsManager,
    val port: Int = 8774,
) : NanoHTTPD("127.0.0.1", port) {

    companion object {
        private const val TAG = "LegadoHttpServer"

        /** 全局静默兜底 WAV（0.08s，静音），供合成失败/超时时兜底。 */
        private val FALLBACK_SILENT_WAV: ByteArray by lazy {
            // Built once on first use and shared by every fallback response; each response wraps
            // it in a fresh inputStream, so concurrent responses never share a read position.
            AudioProcessor.encodeWavBytes(ShortArray(960 * 2), SherpaTtsManager.PLAYBACK_SAMPLE_RATE)
        }

        /**
         * Parse an application/x-www-form-urlencoded body string (Legado posts
         * "voice_id=...&speed={{speakSpeed}}&text={{java.encodeURI(speakText)}}") into a key→value map.
         * Keys and values that fail to decode are kept as-is.
         */
        internal fun parseFormEncodedString(rawBody: String): Map<String, String> {
            // A pair with no '=' or with an empty key is dropped, so "a=1&=x&b" yields only a→1; a
            // value may itself contain '=' because only the first one splits the pair.
            val map = HashMap<String, String>()
            rawBody.split("&").forEach { pair ->
                val splitIndex = pair.indexOf('=')
                if (splitIndex > 0) {
                    // URLDecoder also turns '+' into a space; a malformed escape such as "%zz"
                    // throws, and the raw substring is kept instead.
                    val key = runCatching {
                        URLDecoder.decode(pair.substring(0, splitIndex), "UTF-8")
                    }.getOrDefault(pair.substring(0, splitIndex))
                    val value = runCatching {
                        URLDecoder.decode(pair.substring(splitIndex + 1), "UTF-8")
                    }.getOrDefault(pair.substring(splitIndex + 1))
                    // A repeated key keeps its last value.
                    map[key] = value
                }
            }
            return map
        }
    }

    /**
     * The SupervisorJob keeps one failed prefetch job from cancelling the scope for later
     * launches; the scope itself is never cancelled here, so a job ends only by finishing or
     * through activePrefetchJob.cancel.
     */
    private val prefetchScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Volatile so each connection thread sees the most recently launched job before cancelling it.
     */
    @Volatile
    private var activePrefetchJob: Job? = null

    init {
        // Replace NanoHTTPD's default unbounded runner with a bounded pool (bounded threads AND
        // queue). When both are full, the rejected connection runs on the calling thread.
        setAsyncRunner(BoundedLoopbackAsyncRunner())
    }

    /**
     * Synchronized so two callers cannot both pass the isAlive check and start twice; an already
     * running server is left untouched.
     */
    @Synchronized
    fun ensureStarted() {
        if (!isAlive) {
            runCatching {
                // The first argument is the socket read timeout in milliseconds (60 s); false
                // starts the listener as a non-daemon thread.
                start(60000, false)
                Log.i(TAG, "Legado local bridge started on http://127.0.0.1:$port")
            }.onFailure { firstErr ->
                // First start failed: reset and retry once.
                Log.w(TAG, "Initial start on $port failed (${firstErr.message}), resetting & retrying...")
                // Failures of stop are ignored so the single retry still runs; a second failure is
                // only logged, so ensureStarted never throws.
                runCatching { stop() }
                runCatching {
                    start(60000, false)
                    Log.i(TAG, "Legado local bridge recovered on http://127.0.0.1:$port")
                }.onFailure { e ->
                    Log.e(TAG, "Failed to start LegadoHttpServer on $port", e)
                }
            }
        }
    }

    /**
     * session.uri carries only the path, so routing compares paths exactly and query parameters
     * never affect the branch chosen; catching Throwable means even Errors still produce a
     * response.
     */
    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri ?: "/"

        // 任何异常（包括 Error）都被拦截；/legado/tts 出错时回传静音 WAV，而不是 500。
        return try {
            when {
                uri == "/ping" -> {
                    val obj = JSONObject()
                    obj.put("status", "ok")
                    obj.put("port", port)
                    obj.put("activeVoiceId", database.activeVoiceIdFlow.value)
                    newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", obj.toString())
                }

                // For example /legado/config/all.json gives "all" and /legado/config/active.json
                // gives "active"; any other middle part is treated as a voice id.
                uri.startsWith("/legado/config/") && uri.endsWith(".json") -> {
                    val middle = uri.removePrefix("/legado/config/").removeSuffix(".json")
                    val jsonConfig = buildLegadoHttpTtsJson(middle)
                    newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", jsonConfig)
                }

                uri == "/legado/tts" -> {
                    handleTtsSynthesisRequest(session)
                }

                uri == "/legado/prefetch" -> {
                    handlePagePrefetchRequest(session)
                }

                uri == "/legado/purify" -> {
                    handleVoicePurifyRequest(session)
                }

                else -> newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
            }
        } catch (t: Throwable) {
            Log.e(TAG, "HTTP bridge error on $uri", t)
            if (uri == "/legado/tts") {
                // Serve a safe silent WAV rather than an HTTP 500 for /legado/tts, so Legado always
                // receives valid WAV bytes.
                newFixedLengthResponse(Response.Status.OK, "audio/wav", FALLBACK_SILENT_WAV.inputStream(), FALLBACK_SILENT_WAV.size.toLong())
            } else {
                // Other routes return status 500 with the throwable's message as plain text.
                newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT + "; charset=utf-8", t.localizedMessage ?: "Internal TTS Error")
            }
        }
    }

    /**
     * Always answers 200 with WAV bytes: the VIP notice audio when access fails, otherwise
     * synthesized audio or the silent fallback.
     */
    private fun handleTtsSynthesisRequest(session: IHTTPSession): Response {
        // 快速 VIP 校验
        val app = VoiceReadApp.instance
        if (!app.vipManager.checkVipAccessFast()) {
            // VIP 到期时回传提示音频（WAV），而不是错误响应
            // The unread body would otherwise be taken as the next request on a kept-alive connection.
            runCatching { session.parseBody(HashMap()) }
            val vipExpiredWavBytes = app.ttsManager.getVipExpiredWavBytes()
            return newFixedLengthResponse(Response.Status.OK, "audio/wav", vipExpiredWavBytes.inputStream(), vipExpiredWavBytes.size.toLong())
        }

        // 1. 先解析 URL query params（GET 请求 & query string 兜底）
        var textParam = session.parameters["text"]?.firstOrNull() ?: ""
        // Query values seed the three parameters; the body only fills those still empty or null,
        // so a query value wins over the body.
        var voiceIdParam = session.parameters["voice_id"]?.firstOrNull() ?: ""
        var speedParam = session.parameters["speed"]?.firstOrNull()?.toFloatOrNull()

        // 2. 检测请求方法并读取 body
        if (session.method == Method.POST) {
            val bodyMap = HashMap<String, String>()
            // A parseBody failure is ignored, which leaves postData absent and rawBody empty.
            runCatching { session.parseBody(bodyMap) }

            // NanoHTTPD 把原始 body 放在 postData 字段
            val rawBody = (bodyMap["postData"] ?: "").trim()

            // A body starting with '{' is treated as JSON; any other non-empty body as form data.
            if (rawBody.startsWith("{")) {
                // JSON 格式 body：{"text":"...","voice_id":"..."}
                runCatching {
                    val json = JSONObject(rawBody)
                    if (textParam.isEmpty()) textParam = json.optString("text", "")
                    if (voiceIdParam.isEmpty()) voiceIdParam = json.optString("voice_id", "")
                    // A "speed" key whose value is not numeric yields 10.0, which the speed
                    // mapping below turns into 1.0.
                    if (speedParam == null && json.has("speed")) speedParam = json.optDouble("speed", 10.0).toFloat()
                }.onFailure {
                    // JSON 损坏：尝试用正则兜底抽取 text 字段
                    val regex = Regex("\"text\"\\s*:\\s*\"([\\s\\S]*)\"\\s*,\\s*\"speed\"")
                    // Both patterns capture greedily: the first up to the last "text"…"speed"
                    // boundary, the second up to the last quote in the body; escape sequences
                    // inside the capture stay as written.
                    val match = regex.find(rawBody) ?: Regex("\"text\"\\s*:\\s*\"([\\s\\S]*)\"").find(rawBody)
                    if (textParam.isEmpty() && match != null) {
                        textParam = match.groupValues[1]
                    }
                }
            } else if (rawBody.isNotEmpty()) {
                // Legado 默认的 application/x-www-form-urlencoded 格式：
                // "voice_id=...&speed={{speakSpeed}}&text={{java.encodeURI(speakText)}}"
                val parsedPairs = parseFormEncodedString(rawBody)
                if (textParam.isEmpty()) textParam = parsedPairs["text"] ?: ""
                if (voiceIdParam.isEmpty()) voiceIdParam = parsedPairs["voice_id"] ?: ""
                if (speedParam == null) speedParam = parsedPairs["speed"]?.toFloatOrNull()
            }

            // 3. 兜底：如果 body 解析后仍为空，尝试从 query params 再取
            if (textParam.isEmpty()) textParam = session.parameters["text"]?.firstOrNull() ?: ""
            // Rereading the query after parseBody matters because NanoHTTPD can place decoded form
            // fields into parameters rather than into postData.
            if (voiceIdParam.isEmpty()) voiceIdParam = session.parameters["voice_id"]?.firstOrNull() ?: ""
            if (speedParam == null) speedParam = session.parameters["speed"]?.firstOrNull()?.toFloatOrNull()
        }

        // 4. 查询合成音色
        val targetVoice = if (voiceIdParam.isBlank() || voiceIdParam == "active") {
            // Blank or "active" follows the app's current voice; findVoiceById may give null, and
            // that null voice is still passed on to synthesis.
            database.findVoiceById(database.activeVoiceIdFlow.value)
        } else if (voiceIdParam == "latest_clone_anchor") {
            val cacheDir = VoiceReadApp.instance.cacheDir
            // Picks the newest preview_clone_anchor_*.wav in the cache directory by modification
            // time; if listFiles returns null there is no preview.
            val latestPreview = cacheDir.listFiles()
                ?.filter { it.name.startsWith("preview_clone_anchor_") && it.extension == "wav" }
                ?.maxByOrNull { it.lastModified() }

            // Only the first CLONED voice in list order is considered.
            val clonedVoice = database.voicesFlow.value.find { it.sourceType == VoiceSourceType.CLONED }
            // The preview is used when there is no cloned voice or the preview file is newer than
            // that voice's createdAt; with a cloned voice and no preview the cloned voice is used,
            // and with neither the active voice.
            if (clonedVoice == null || (latestPreview != null && clonedVoice.createdAt < latestPreview.lastModified())) {
                latestPreview?.let {
                    // Reference text is a non-blank ref_text query value, else the offline
                    // transcription of the samples from readWavToMono24k, else the fixed sentence
                    // when transcription gives null; the transcription blocks this connection
                    // thread.
                    val ref = session.parameters["ref_text"]?.firstOrNull()?.takeIf { it.isNotBlank() }
                        ?: runBlocking {
                            val samples24k = AudioProcessor.readWavToMono24k(it)
                            ttsManager.transcribeReferenceAudioOffline(samples24k.samples)
                        } ?: "今天天气真不错。"
                    // This profile exists only for this request and is not written to the
                    // database.
                    VoiceProfile(
                        id = "diag_latest_preview",
                        name = "最新试听克隆锚点",
                        categoryTag = "声音克隆",
                        sourceType = VoiceSourceType.CLONED,
                        packId = "zipvoice-distill-int8",
                        refAudioPath = it.absolutePath,
                        refText = ref
                    )
                } ?: database.findVoiceById(database.activeVoiceIdFlow.value)
            } else {
                clonedVoice
            }
        } else {
            // Any other id is looked up directly; an unknown id gives null.
            database.findVoiceById(voiceIdParam)
        }

        // A missing or unparsable speed defaults to 1.0.
        val rawSpeed = speedParam ?: 1.0f
        // Values up to 3.2 are taken as a multiplier clamped to 0.5–2.5, e.g. 3.0 → 2.5 and 0.2 →
        // 0.5; larger values are rescaled by (v + 5) / 15 and clamped to 0.6–2.2, e.g. 10 → 1.0,
        // 20 → 1.667 and 50 → 3.67 → 2.2.
        val sanitizedSpeed = if (rawSpeed.isInfinite() || rawSpeed.isNaN()) 1.0f else {
            if (rawSpeed <= 3.2f) {
                rawSpeed.coerceIn(0.5f, 2.5f)
            } else {
                ((rawSpeed + 5.0f) / 15.0f).coerceIn(0.6f, 2.2f)
            }
        }

        val finalTextToSpeak = textParam

        // 5. 执行合成，失败时回退静音；加上硬超时，防止阅读APP连接无限期 hang
        // Mark a live request so background prefetch yields while this synthesis runs.
        ttsManager.beginLiveRequest()
        // endLiveRequest sits in finally so the marker that prefetch waits on is released even
        // when runBlocking throws; begin and end must stay paired.
        val rawWavBytes: ByteArray = try {
            runBlocking {
                // A timeout and a synthesis failure both yield null, which the elvis below
                // replaces with the fallback WAV; meanwhile runBlocking holds this connection
                // thread for up to 45 seconds.
                withTimeoutOrNull(45_000) {
                    runCatching {
                        ttsManager.synthesizeToWavBytes(finalTextToSpeak, targetVoice, sanitizedSpeed)
                    }.onFailure { e ->
                        Log.w(TAG, "Synthesize error in /legado/tts, serving safe silent WAV: ${e.message}")
                    }.getOrNull()
                }
            } ?: FALLBACK_SILENT_WAV
        } finally {
            ttsManager.endLiveRequest()
        }

        // WAV 本体至少要有 44 字节头，小于此值一定是损坏数据，回退静音
        val safeWavBytes = if (rawWavBytes.size < 44) FALLBACK_SILENT_WAV else rawWavBytes

        return newFixedLengthResponse(
            Response.Status.OK,
            "audio/wav",
            safeWavBytes.inputStream(),
            safeWavBytes.size.toLong()
        )
    }

    /**
     * Accepts a JSON body {"voice_id": …, "paragraphs": […]} and replies at once with the number
     * queued, while synthesis continues in the background after the response.
     */
    private fun handlePagePrefetchRequest(session: IHTTPSession): Response {
        if (!VoiceReadApp.instance.vipManager.checkVipAccessFast()) {
            runCatching { session.parseBody(HashMap()) }
            // Without VIP access nothing is launched, and any running prefetch job is left as it
            // is.
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", "{\"queued\":0,\"vip\":false}")
        }

        val bodyMap = HashMap<String, String>()
        // Only POST bodies are read; for other methods rawBody is empty, parses as {}, and zero
        // paragraphs are queued.
        if (session.method == Method.POST) {
            runCatching { session.parseBody(bodyMap) }
        }
        val rawBody = bodyMap["postData"] ?: ""
        // Malformed JSON also becomes an empty object instead of an error.
        val json = runCatching { JSONObject(rawBody.ifBlank { "{}" }) }.getOrElse { JSONObject() }
        val voiceId = json.optString("voice_id", "active")
        val paragraphsArr = json.optJSONArray("paragraphs") ?: JSONArray()
        // Blank entries are dropped, so the queued count covers only non-blank paragraphs.
        val paragraphs = (0 until paragraphsArr.length()).mapNotNull { idx ->
            paragraphsArr.optString(idx, "").takeIf { it.isNotBlank() }
        }
        val targetVoice = if (voiceId == "active") {
            database.findVoiceById(database.activeVoiceIdFlow.value)
        } else {
            database.findVoiceById(voiceId)
        }

        // 保持后台唤醒约 90 秒，并取消上一次尚未完成的预取。
        // 每段合成前等待实时请求结束，避免实时请求排在后台合成之后。
        ttsManager.touchBackgroundKeepAwake(90_000L)
        // Each new request cancels the previous job, so only the latest page keeps being
        // synthesized; cancellation is noticed at the isActive checks and inside delay between
        // paragraphs.
        activePrefetchJob?.cancel()
        activePrefetchJob = prefetchScope.launch {
            paragraphs.forEach { paragraph ->
                if (!isActive) return@launch
                // Polls every 120 ms while a live request is in progress, so a live /legado/tts
                // call is not queued behind a prefetch paragraph.
                while (isActive && ttsManager.hasActiveLiveRequests()) delay(120)
                if (!isActive) return@launch
                // Uses the default speed; a failure is swallowed and the next paragraph is tried,
                // and the returned bytes are not used here.
                runCatching { ttsManager.synthesizeToWavBytes(paragraph, targetVoice) }
            }
        }

        return newFixedLengthResponse(
            Response.Status.OK,
            "application/json; charset=utf-8",
            "{\"queued\":${paragraphs.size}}"
        )
    }

    /**
     * Reads voice_id, start, end and ref_text from the query only; an unparsable start or end
     * becomes null and is passed on as null.
     */
    private fun handleVoicePurifyRequest(session: IHTTPSession): Response {
        val voiceId = session.parameters["voice_id"]?.firstOrNull() ?: ""
        val start = session.parameters["start"]?.firstOrNull()?.toFloatOrNull()
        val end = session.parameters["end"]?.firstOrNull()?.toFloatOrNull()
        val refText = session.parameters["ref_text"]?.firstOrNull()
        val voice = database.findVoiceById(voiceId) ?: return newFixedLengthResponse(
            Response.Status.NOT_FOUND,
            MIME_PLAINTEXT,
            "Voice not found"
        )
        // Blocks this connection thread until purification finishes; an exception propagates to
        // serve and becomes a 500 response.
        val purified = runBlocking {
            ttsManager.purifySavedClonedVoice(voice, start, end, refText)
        }
        return newFixedLengthResponse(
            Response.Status.OK,
            "application/json; charset=utf-8",
            JSONObject().apply {
                put("status", "ok")
                put("id", purified.id)
                put("refText", purified.refText)
                // The duration is read from the purified profile's reference audio path, not from
                // the original voice.
                put("durationSec", ttsManager.getReferenceDurationSec(purified.refAudioPath))
            }.toString()
        )
    }

    /**
     * 构造匹配Legado (阅读) HttpTTS 模式的JSON文件。
     */
    fun buildLegadoHttpTtsJson(target: String): String {
        val outputArray = JSONArray()

        // "active" yields one entry and "all" yields the follow-app entry plus one per stored
        // voice; any other string yields one entry for that id, with a generic name when no such
        // voice exists.
        if (target == "active") {
            // 单独导入“当前启用音色（跟随 APP）”
            outputArray.put(createLegadoEngineEntry("active", "🎙️ 悦读·零停顿整章预缓存（跟随APP当前音色）", 1763900001L))
        } else if (target == "all") {
            // 包含所有音色，“当前启用音色（跟随 APP）”置顶
            val activeStableId = 1763900001L
            outputArray.put(createLegadoEngineEntry("active", "🎙️ 悦读·零停顿整章预缓存（跟随当前音色）", activeStableId))
            database.voicesFlow.value.forEachIndexed { index, voice ->
                val stableId = (voice.id.hashCode().toLong() and 0x7FFFFFFFL) + 1763901000L + index
                outputArray.put(createLegadoEngineEntry(voice.id, "🎙️ 悦读预缓存·${voice.name}", stableId))
            }
        } else {
            val voice = database.findVoiceById(target)
            // The same formula without an index, so repeated exports of one id give the same
            // number.
            val stableId = (target.hashCode().toLong() and 0x7FFFFFFFL) + 1763901000L
            outputArray.put(createLegadoEngineEntry(target, voice?.let { "🎙️ 悦读预缓存·${it.name}" } ?: "🎙️ 悦读自定义人声", stableId))
        }

        // 2 空格缩进输出
        return outputArray.toString(2)
    }

    /**
     * 生成一条 Legado 朗读引擎记录。
     */
    private fun createLegadoEngineEntry(voiceId: String, engineName: String, stableId: Long): JSONObject {
        // 除 voice_id 之外，使用 Legado 的动态变量 {{speakSpeed}} 和 {{speakText}}
        val legadoBodyTemplate = "voice_id=$voiceId&speed={{speakSpeed}}&text={{java.encodeURI(speakText)}}"

        // Legado 的 url 格式："地址,{请求选项 JSON}"
        val urlOption = JSONObject()
        // voiceId is inserted into the form body without encoding, and the server reads it back
        // through parseFormEncodedString.
        urlOption.put("method", "POST")
        urlOption.put("body", legadoBodyTemplate)

        val finalConcurrentRate = "40"

        val finalEntry = JSONObject()
        finalEntry.put("id", stableId) // 固定 id：同一音色每次导出的 JSON 保持不变
        finalEntry.put("name", engineName)
        finalEntry.put("url", "http://127.0.0.1:$port/legado/tts,$urlOption")
        // contentType 使用全小写的 "audio/wav"
        finalEntry.put("contentType", "audio/wav")
        // concurrentRate and header are stored as strings; the header is JSON text declaring the
        // form content type that the body template uses.
        finalEntry.put("concurrentRate", finalConcurrentRate)
        finalEntry.put("header", "{\"Content-Type\":\"application/x-www-form-urlencoded\"}")
        return finalEntry
    }

    /**
     * 有界线程池 + 有界队列的 AsyncRunner；线程与队列都满时，由调用线程直接执行该连接。
     */
    private class BoundedLoopbackAsyncRunner : NanoHTTPD.AsyncRunner {
        /**
         * Names threads LegadoHttp-1, LegadoHttp-2 and so on; as daemon threads they do not keep
         * the process alive.
         */
        private val threadIndex = AtomicInteger(1)
        /**
         * Holds every handler passed to exec until closed() removes it, so closeAll can close
         * connections still open.
         */
        private val running = Collections.synchronizedList(ArrayList<NanoHTTPD.ClientHandler>())
        /**
         * The executor adds threads beyond the 4 core ones only once the 96-slot queue is full, up
         * to 12; past that, CallerRunsPolicy runs the handler on the thread that called exec until
         * it finishes. Core threads also expire after 30 idle seconds.
         */
        private val executor = ThreadPoolExecutor(
            /* corePoolSize = */ 4,
            /* maximumPoolSize = */ 12,
            /* keepAliveTime = */ 30L, TimeUnit.SECONDS,
            /* workQueue = */ LinkedBlockingQueue<Runnable>(96),
            /* threadFactory = */ ThreadFactory { runnable ->
                Thread(runnable, "LegadoHttp-${threadIndex.getAndIncrement()}").apply { isDaemon = true }
            },
            // Excess work runs on the calling thread.
            ThreadPoolExecutor.CallerRunsPolicy()
        ).apply { allowCoreThreadTimeOut(true) }

        override fun closeAll() {
            // Iterates over a copy because closing a handler can make closed() remove entries from
            // running during the loop.
            running.toList().forEach { handler ->
                runCatching { handler.close() }
            }
        }

        override fun closed(clientHandler: NanoHTTPD.ClientHandler) {
            running.remove(clientHandler)
        }

        override fun exec(code: NanoHTTPD.ClientHandler) {
            running += code
            // If execute throws, the handler is untracked and closed instead of being left open.
            runCatching { executor.execute(code) }
                .onFailure {
                    running.remove(code)
                    runCatching { code.close() }
                }
        }
    }
}
