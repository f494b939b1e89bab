// Stand-in for the licence server that VipManager calls (POST <server>/api.php?action=sync_status and
// ?action=redeem_card, a JSON body with deviceHash and, for redeem, cardCode). It refuses every
// request: a well-formed one gets 403 with {"message": "<refusal>"}, a malformed one 400, any other
// path 404. It never grants a licence. Runs on 127.0.0.1 only.
package com.weldetix.stubs

import fi.iki.elonen.NanoHTTPD
import java.util.concurrent.CountDownLatch

/**
 * In a test: `val server = LicenceServerStub().apply { start() }` (port 0 takes a free port), point
 * the gate's server URL at [baseUrl], and `server.stop()` at the end.
 */
class LicenceServerStub(port: Int = 0) : NanoHTTPD("127.0.0.1", port) {

    val baseUrl: String get() = "http://127.0.0.1:$listeningPort"

    override fun serve(session: IHTTPSession): Response {
        if (!session.uri.trimEnd('/').endsWith("/api.php")) {
            return refusal(Response.Status.NOT_FOUND, "未知接口: ${session.uri}")
        }
        if (session.method != Method.POST) {
            return refusal(Response.Status.METHOD_NOT_ALLOWED, "仅接受 POST 请求")
        }
        val bodyMap = HashMap<String, String>()
        runCatching { session.parseBody(bodyMap) }
        val body = bodyMap["postData"].orEmpty()
        if (jsonString(body, "deviceHash").isNullOrBlank()) {
            return refusal(Response.Status.BAD_REQUEST, "请求缺少设备标识 deviceHash")
        }
        return when (val action = session.parameters["action"]?.firstOrNull()) {
            "sync_status" -> refusal(Response.Status.FORBIDDEN, "本设备尚未开通会员，请先兑换激活码")
            "redeem_card" -> {
                val code = jsonString(body, "cardCode")
                if (code.isNullOrBlank()) {
                    refusal(Response.Status.BAD_REQUEST, "请求缺少激活码 cardCode")
                } else {
                    refusal(Response.Status.FORBIDDEN, "激活码 ${code.take(4)}**** 无效或已被使用")
                }
            }
            else -> refusal(Response.Status.BAD_REQUEST, "未知操作: ${action.orEmpty()}")
        }
    }

    private fun refusal(status: Response.Status, message: String): Response =
        newFixedLengthResponse(status, "application/json; charset=utf-8", "{\"message\":\"${escape(message)}\"}")

    /** The string value of a top-level key in a flat JSON object, or null when absent. */
    private fun jsonString(json: String, key: String): String? =
        Regex("\"" + Regex.escape(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(json)?.groupValues?.get(1)

    private fun escape(text: String): String =
        text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")

    companion object {
        /** `LicenceServerStub PORT`: serves until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = LicenceServerStub(args.firstOrNull()?.toInt() ?: 8090)
            server.start(SOCKET_READ_TIMEOUT, false)
            println("Licence server stand-in (always refuses) on ${server.baseUrl}/api.php")
            CountDownLatch(1).await()
        }
    }
}
