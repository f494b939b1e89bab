/*
 * Manages the app's VIP licence by binding it to a SHA-256 fingerprint of this device and keeping
 * a server-signed token locally. syncWithServer and redeemCardCode post the fingerprint to the
 * configured server. They check any returned token's RSA signature and device hash before saving
 * it, then republish state. evaluateLocalState re-verifies the stored token on every call. It also
 * derives a clock-rollback-resistant "now" from the saved sync anchors and turns the token into a
 * VipUiState. vipState is the observable result, updated by every entry point.
 */
package com.weldetix.app.data

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaDrm
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 *  VipManager  —  离线授权管理
 *
 *  ▸ 硬件指纹：MediaDrm DRM Unique ID + Settings.Secure.ANDROID_ID + 主板参数
 *             → SHA256
 *  ▸ RSA 验签：服务器用私钥签发 Payload (exp / deviceHash ...)→ App 仅持公钥验签；
 *             断网也能倒计时；本地凭证被改动即验签失败
 *  ▸ 防系统回调：同步时记录 (serverEpochSec, elapsedRealtimeSec)，断网后用
 *             elapsedRealtime 推算"可信当前时间"，系统时间一旦被回调即可识别
 */
class VipManager(
    private val context: Context,
    private val database: VoiceDatabase
) {

    // ── Android 本地授权存储 ─────────────────────────────────────────
    private val prefs: SharedPreferences = context.getSharedPreferences("yanke_vip_vault", Context.MODE_PRIVATE)

    /**
     * Coroutines launched here run on the IO pool, and the SupervisorJob keeps one failed launch
     * from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ── OkHttpClient（连接 12s / 读取 15s 超时）───────────────────────
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    // ── 硬件指纹缓存（仅在当前进程计算一次）───────────────────────────────
    val deviceHash: String by lazy { computeHardwareBoundDeviceHash() }

    /** 短设备 ID，用于 UI 展示 */
    val shortDeviceId: String get() = deviceHash.take(12).uppercase(Locale.ROOT)

    /** VIP 实时状态（StateFlow）*/
    private val _vipState = MutableStateFlow(evaluateLocalState())
    /**
     * Read-only view of the state. The backing flow is seeded during construction by
     * evaluateLocalState, which relies on prefs and the lazy deviceHash being declared above it.
     */
    val vipState: StateFlow<VipUiState> = _vipState.asStateFlow()

    // ═══════════════════════════════════════════════════════════════════
    // ★ 同步快速判定（仅用本地凭证）
    // ═══════════════════════════════════════════════════════════════════
    fun checkVipAccessFast(): Boolean {
        // Re-verifies the stored token and recomputes the trusted time on every call, so it is
        // cheap only relative to a network sync.
        val st = evaluateLocalState()
        // Publishes only when the active flag flips, so changes to other fields, such as the
        // remaining-time text, wait for refreshLocalState or a sync.
        if (st.isVipActive != _vipState.value.isVipActive) {
            _vipState.value = st
        }
        return st.isVipActive
    }

    /** 立刻刷新 UI 状态 */
    fun refreshLocalState() {
        // Unlike checkVipAccessFast, this always replaces the published state, including loading
        // and message fields.
        _vipState.value = evaluateLocalState()
    }

    // ═══════════════════════════════════════════════════════════════════
    // ★ 服务器同步：设备 Hash 上传 → 签名 Token 落盘
    // ═══════════════════════════════════════════════════════════════════
    fun syncWithServerAsync(onResult: ((Boolean, String) -> Unit)? = null) {
        // Runs the suspend sync in the manager's scope so callers without a coroutine can trigger
        // it. The callback is delivered on the main thread.
        scope.launch {
            val (ok, msg) = syncWithServer()
            withContext(Dispatchers.Main) { onResult?.invoke(ok, msg) }
        }
    }

    /**
     * Every exit path, including the catch, republishes evaluateLocalState with isLoading cleared,
     * so the flag set below never stays on.
     */
    suspend fun syncWithServer(): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // Marks loading before any network work so observers can show progress while the blocking
        // call runs.
        _vipState.value = _vipState.value.copy(isLoading = true, syncMessage = "")

        try {
            val base = database.serverBaseUrlFlow.value.trimEnd('/')
            val url  = "$base/api.php?action=sync_status"

            val body = JSONObject().apply {
                put("deviceHash",  deviceHash)
                put("deviceModel", "${Build.BRAND} ${Build.MODEL}".trim())
                put("appVersion", "3.0.0")
            }

            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "YanKeVoice-Android/3.0")
                .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()

            // execute() blocks, which is acceptable here because the block runs on Dispatchers.IO.
            // use closes the response body on every path.
            httpClient.newCall(request).execute().use { resp ->
                val raw  = resp.body?.string().orEmpty()
                // A body that is not JSON, including an empty one, becomes an exception handled by
                // the outer catch.
                val root = runCatching { JSONObject(raw) }.getOrNull()
                    ?: throw IllegalStateException("" + resp.code + ")")

                if (resp.isSuccessful && root.optBoolean("", false)) {
                    // ─── 服务器下发签名令牌 ───────────────────────────
                    val token   = root.optString("token", "")
                    // The token must pass signature and device-hash checks before anything is
                    // written. On failure the SecurityException skips the save, so the previously
                    // stored token stays in effect.
                    val payload = verifySignedToken(token, deviceHash)
                        ?: throw SecurityException("")

                    val xianyuTip = root.optString("", "")
                    val xianyuUrl = root.optString("", "")

                    // Saving precedes evaluateLocalState below. SharedPreferences.apply() updates
                    // the in-memory values at once, so the re-evaluation already sees the new
                    // token.
                    saveVerifiedTokenState(token, payload, xianyuTip, xianyuUrl)

                    val msgDone = root.optString("message", "会员状态已同步")
                    _vipState.value = evaluateLocalState().copy(isLoading = false, syncMessage = "")
                    true to msgDone
                } else {
                    // Server-side rejections keep whatever token was stored before; only the
                    // message is surfaced.
                    val msg = root.optString("message", "" + resp.code + ")")
                    _vipState.value = evaluateLocalState().copy(isLoading = false, syncMessage = msg)
                    false to msg
                }
            }
        } catch (e: Exception) {
            // Reached for network errors, unparsable replies and rejected tokens alike. The local
            // state is still recomputed from the old credential, so offline users keep their
            // remaining time.
            val friendly = "无法连接会员服务器（" + e.localizedMessage.orEmpty() + ""
            _vipState.value = evaluateLocalState().copy(isLoading = false, syncMessage = friendly)
            false to friendly
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // ★ 兑换码核销
    // ═══════════════════════════════════════════════════════════════════
    suspend fun redeemCardCode(rawCode: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val code = rawCode.trim()
        // Codes shorter than 8 characters after trimming are refused without a request and without
        // touching the published state.
        if (code.length < 8) return@withContext false to ""
        _vipState.value = _vipState.value.copy(isLoading = true, syncMessage = "")

        try {
            val base = database.serverBaseUrlFlow.value.trimEnd('/')
            val url  = "$base/api.php?action=redeem_card"

            val body = JSONObject().apply {
                put("deviceHash",  deviceHash)
                put("cardCode",    code)
                put("deviceModel", "${Build.BRAND} ${Build.MODEL}".trim())
                put("appVersion", "3.0.0")
            }
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "YanKeVoice-Android/3.0")
                .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()

            // Same flow as syncWithServer. Only a verified token is saved, and any failure leaves
            // the previously stored token untouched.
            httpClient.newCall(request).execute().use { resp ->
                val raw  = resp.body?.string().orEmpty()
                val root = runCatching { JSONObject(raw) }.getOrNull()
                    ?: throw IllegalStateException("" + resp.code + ")")

                if (resp.isSuccessful && root.optBoolean("", false)) {
                    val token   = root.optString("token", "")
                    val payload = verifySignedToken(token, deviceHash)
                        ?: throw SecurityException("")

                    saveVerifiedTokenState(
                        token, payload,
                        root.optString("", ""),
                        root.optString("", "")
                    )
                    val msg = root.optString("message", "🎉 会员激活成功！")
                    _vipState.value = evaluateLocalState().copy(isLoading = false, syncMessage = "")
                    true to msg
                } else {
                    val msg = root.optString("message", "")
                    _vipState.value = evaluateLocalState().copy(isLoading = false, syncMessage = msg)
                    false to msg
                }
            }
        } catch (e: Exception) {
            // Exception text becomes both the returned message and the state's syncMessage.
            val tag = "" + (e.localizedMessage ?: "")
            _vipState.value = evaluateLocalState().copy(isLoading = false, syncMessage = tag)
            false to tag
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // Internal — RSA 签名 Token 持久化
    // ═══════════════════════════════════════════════════════════════════

    private fun saveVerifiedTokenState(
        token: String,
        payload: VerifiedTokenPayload,
        tip: String,
        url: String
    ) {
        // 记录 (服务器签发秒时间, 墙钟, 开机后时钟)：防手机系统时间被回调
        val nowWall    = System.currentTimeMillis() / 1000L
        // Elapsed realtime counts from boot and is not affected by user clock changes.
        // evaluateLocalState uses it to advance the server time anchor while the device has not
        // rebooted.
        val nowElapsed = SystemClock.elapsedRealtime() / 1000L
        prefs.edit().apply {
            putString(KEY_SIGNED_TOKEN,      token)
            // The anchor is the token's signed issue time rather than the phone's clock, so a
            // wrong wall clock at sync time does not shift the countdown.
            putLong(KEY_SYNC_SERVER_SEC,     payload.issuedAtSec)
            putLong(KEY_SYNC_WALL_SEC,       nowWall)
            putLong(KEY_SYNC_ELAPSED_SEC,    nowElapsed)
            // A blank tip keeps the previously stored or default tip, while the url is overwritten
            // even when blank.
            if (tip.isNotBlank()) putString(KEY_XIANYU_TIP, tip)
            putString(KEY_XIANYU_URL, url)
            apply()
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // Internal — 本地状态机：防伪 + 防时钟 + 防回调
    // ═══════════════════════════════════════════════════════════════════

    private fun evaluateLocalState(): VipUiState {
        // Tip and url are attached to every returned state, whatever the licence outcome.
        val tip = prefs.getString(KEY_XIANYU_TIP,
            "闲鱼搜索「言刻伴读」拍下自动秒发激活码（月卡 ¥5 / 年卡 ¥30）") ?: ""
        val url = prefs.getString(KEY_XIANYU_URL, "") ?: ""

        val token = prefs.getString(KEY_SIGNED_TOKEN, null)
        // No stored token means the device has never completed a sync or redeem.
        if (token.isNullOrBlank()) {
            // 还没同步过 → 给出"引导开通"态
            return VipUiState(
                isVipActive = false,
                isTrial     = false,
                planType    = "UNACTIVATED",
                expireAtSec = 0L,
                daysRemaining = "",
                statusTag   = "新设备首次联网自动赠送 7 天全功能免费会员",
                xianyuTip   = tip,
                xianyuUrl   = url
            )
        }

        // Verifying on every evaluation means a token edited in the prefs file, or copied from
        // another device, yields the INVALID state.
        val payload = verifySignedToken(token, deviceHash)
        if (payload == null) {
            return VipUiState(
                isVipActive = false,
                isTrial     = false,
                planType    = "INVALID",
                expireAtSec = 0L,
                daysRemaining = "",
                statusTag   = "本地授权凭证已失效，请联网刷新会员状态",
                xianyuTip   = tip,
                xianyuUrl   = url
            )
        }

        // ── 防手机系统时钟回调 ─────────────────────────────────────────
        val syncedServerSec = prefs.getLong(KEY_SYNC_SERVER_SEC, payload.issuedAtSec)
        // Defaults: a wall time of 0 disables the rollback test, and an elapsed value of -1 forces
        // the wall-clock branch.
        val syncedWallSec   = prefs.getLong(KEY_SYNC_WALL_SEC,   0L)
        val syncedElapsed   = prefs.getLong(KEY_SYNC_ELAPSED_SEC, -1L)

        val nowWall    = System.currentTimeMillis() / 1000L
        val nowElapsed = SystemClock.elapsedRealtime() / 1000L

        // 若 elapsedRealtime 单调可信，用其推算，防止墙钟被调小
        val trustedNow: Long = if (syncedElapsed in 1..nowElapsed) {
            // Same boot since sync. For example, serverSec 1000 saved at elapsed 500 and now
            // elapsed 800 gives trustedNow 1300, whatever the wall clock says.
            syncedServerSec + (nowElapsed - syncedElapsed)
        } else {
            // 设备重启后单调时钟重置：用墙钟兜底 + 检测墙钟回调
            if (syncedWallSec > 0 && nowWall + 600 < syncedWallSec) {
                // 墙钟明显回调（>10 分钟）→ 拒绝计时
                return VipUiState(
                    isVipActive = false, isTrial = true, planType = payload.planType,
                    expireAtSec = payload.expireAtSec, daysRemaining = "",
                    statusTag   = "检测到手机系统时间被回调，请联网校准会员有效期",
                    xianyuTip   = tip, xianyuUrl = url
                )
            }
            // After a reboot the elapsed time restarts below the saved value. With syncedWall
            // 1000: nowWall 1200 gives max(1200, 1200) = 1200; nowWall 500 passes the check (1100
            // ≥ 1000) and gives max(500, 1000) = 1000; nowWall 300 fails it (900 < 1000) and
            // returns the rollback state above.
            maxOf(nowWall, syncedServerSec + (if (syncedWallSec > 0) (nowWall - syncedWallSec).coerceAtLeast(0L) else 0L))
        }

        // Checked after signature and clock validation, so a banned plan overrides any expiry
        // date.
        if (payload.planType == "BANNED") {
            return VipUiState(
                isVipActive = false, isTrial = true, planType = "BANNED",
                expireAtSec = 0L, daysRemaining = "",
                statusTag   = "当前设备授权已被停用，请联系客服核实",
                xianyuTip   = tip, xianyuUrl = url
            )
        }

        // Strictly greater, so a token whose exp equals trustedNow counts as expired. A missing
        // exp (0) is always inactive.
        val active = payload.expireAtSec > trustedNow
        // Formats the signed expiry in the device's default time zone for display.
        val expireText = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
            .format(Date(payload.expireAtSec * 1000L))

        return if (active) {
            val diff = payload.expireAtSec - trustedNow
            // For example, diff 90000 s gives days 1 and hours (3600 / 3600) = 1.
            val days = (diff / 86400L).toInt()
            val hours = ((diff % 86400L) / 3600L).toInt()
            val label = when (payload.planType) {
                "TRIAL_7D" -> ""
                "MONTH_30" -> ""
                "YEAR_365" -> ""
                else       -> ""
            }
            // Under one day the remaining hours are shown, floored at 1. A diff of 1800 s
            // therefore shows 1 rather than 0.
            val remain = if (days >= 1) "$days" else "${hours.coerceAtLeast(1)}"
            VipUiState(
                isVipActive   = true,
                isTrial       = true,
                planType      = payload.planType,
                expireAtSec   = payload.expireAtSec,
                daysRemaining = "$label$remain",
                statusTag     = "$label$expireText",
                xianyuTip     = tip, xianyuUrl = url
            )
        } else {
            // Only the trial plan gets a specific ended message.
            val label = if (payload.planType == "TRIAL_7D") "7 天免费试用已结束" else ""
            VipUiState(
                isVipActive   = false,
                isTrial       = true,
                planType      = payload.planType,
                expireAtSec   = payload.expireAtSec,
                daysRemaining = "",
                statusTag     = "$label（到期时间：$expireText",
                xianyuTip     = tip, xianyuUrl = url
            )
        }
    }

    /** 验签通过后的 Token 载荷 */
    data class VerifiedTokenPayload(
        val deviceHash: String,
        val expireAtSec: Long,
        val issuedAtSec: Long,
        val planType: String
    )

    companion object {
        private const val KEY_SIGNED_TOKEN  = "signed_vip_token"
        private const val KEY_SYNC_SERVER_SEC  = "sync_server_sec"
        private const val KEY_SYNC_WALL_SEC    = "sync_wall_sec"
        private const val KEY_SYNC_ELAPSED_SEC = "sync_elapsed_sec"
        private const val KEY_XIANYU_TIP    = ""
        private const val KEY_XIANYU_URL    = ""

        /**
         * Content type used for both JSON request bodies.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        private const val RSA_PUBLIC_KEY_X509_B64 =
            ""

        // ── 懒加载公钥 ───────────────────────────────────────────────────
        private val rsaPublicKey: PublicKey by lazy {
            val kf = KeyFactory.getInstance("RSA")
            val raw = Base64.decode(RSA_PUBLIC_KEY_X509_B64, Base64.DEFAULT)
            kf.generatePublic(X509EncodedKeySpec(raw))
        }

        /** 验签 + 解析 + 校验 deviceHash */
        fun verifySignedToken(token: String, expectedDeviceHash: String): VerifiedTokenPayload? {
            return try {
                // The token format is exactly two dot-separated parts, payload then signature. Any
                // other count is rejected.
                val dot = token.trim().split(".")
                if (dot.size != 2) return null
                val (payloadB64, sigB64) = dot
                val signature = Base64.decode(sigB64, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

                // 1. 验签：payload 必须被服务器公钥对应的私钥签发
                val sig = Signature.getInstance("")
                sig.initVerify(rsaPublicKey)
                // The signature covers the ASCII bytes of the encoded payload text, not the
                // decoded JSON. The payload must therefore be verified exactly as received.
                sig.update(payloadB64.toByteArray(Charsets.US_ASCII))
                if (!sig.verify(signature)) return null

                // 2. 解析 payload (base64url JSON)
                val payloadJson = String(
                    Base64.decode(payloadB64, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
                    Charsets.UTF_8
                )
                val js = JSONObject(payloadJson)

                // 3. deviceHash 必须匹配当前硬件 → 杜绝把凭证拷贝到其它设备
                val tokenDeviceHash = js.optString("", "")
                // Compared case-insensitively, so the letter case of the hash string does not
                // matter.
                if (!tokenDeviceHash.equals(expectedDeviceHash, ignoreCase = true)) return null

                VerifiedTokenPayload(
                    deviceHash  = tokenDeviceHash,
                    expireAtSec = js.optLong("exp", 0L),
                    issuedAtSec = js.optLong("", 0L),
                    planType    = js.optString("plan", "TRIAL_7D")
                )
            } catch (_: Throwable) {
                null
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // ★ MediaDrm + ANDROID_ID + 主板参数的不可逆硬件指纹
    // ═══════════════════════════════════════════════════════════════════

    private fun computeHardwareBoundDeviceHash(): String {
        // If MediaDrm is unavailable or throws, this component becomes empty and the hash still
        // forms from the remaining inputs.
        val mediaDrmId = runCatching {
            val widevine = UUID(-1301668207276963122L, -6645017420763422227L)  // WIDEVINE_UUID
            val md = MediaDrm(widevine)
            try {
                // release() in finally frees the MediaDrm session even when reading the property
                // throws.
                md.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
                    .joinToString("") { "".format(it) }
            } finally { runCatching { md.release() } }
        }.getOrDefault("")

        val androidId = runCatching {
            // A null or failing lookup contributes an empty string rather than aborting the hash.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        }.getOrDefault("")

        val kernel = "${Build.BRAND}|${Build.BOARD}|${Build.HARDWARE}"
        // The "|" separators keep adjacent components from running together, and the fixed prefix
        // ties the hash to this scheme.
        val merged = "yanke_v1|$mediaDrmId|$androidId|$kernel"

        val md = MessageDigest.getInstance("SHA-256")
        // Each digest byte is passed through the format string and joined. The first 12 characters
        // of the result feed shortDeviceId.
        return md.digest(merged.toByteArray(Charsets.UTF_8))
            .joinToString("") { "".format(it) }
    }
}
