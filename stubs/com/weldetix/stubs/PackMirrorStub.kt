// Stand-in for the voice-pack download mirror: an HTTP server on 127.0.0.1 that serves, for every
// artifact URL of the app's VoicePackCatalog, a small pack built on the fly under that URL's path, so
// that the custom mirror prefix http://127.0.0.1:<port>/ + URL resolves to it (the server then sees
// "/https://github.com/..."; the bare URL path works too). Archives are .tar.bz2 with one top folder
// holding the files the engine's loaders look for (placeholder .onnx models, tokens.txt, ...);
// vocos_24khz.onnx is a single file. It answers HTTP Range requests (206, or 416 past the end) and
// sends Content-Length; anything else is 404.
package com.weldetix.stubs

import com.weldetix.app.data.DownloadArtifact
import com.weldetix.app.data.EngineArchitecture
import com.weldetix.app.data.VoicePackCatalog
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream

/**
 * In a test: `val mirror = PackMirrorStub().apply { start() }` (port 0 takes a free port), set the
 * custom mirror prefix to [prefix], and `mirror.stop()` at the end. [bytesPerSecond] > 0 slows the
 * transfer, so that progress and cancel can be watched.
 */
class PackMirrorStub(port: Int = 0, private val bytesPerSecond: Int = 0) : NanoHTTPD("127.0.0.1", port) {

    val prefix: String get() = "http://127.0.0.1:$listeningPort/"

    private val built = ConcurrentHashMap<String, ByteArray>()

    override fun serve(session: IHTTPSession): Response {
        val artifact = findArtifact(session.uri)
            ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
        val bytes = built.getOrPut(artifact.url) { buildArtifact(artifact) }
        val total = bytes.size.toLong()
        val range = session.headers["range"]?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        val response = if (range == null) {
            newFixedLengthResponse(Response.Status.OK, MIME_BINARY, throttled(bytes, 0, bytes.size), total)
        } else {
            val start = range.groupValues[1].toLong()
            if (start >= total) {
                return newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "")
                    .apply { addHeader("Content-Range", "bytes */$total") }
            }
            val end = range.groupValues[2].toLongOrNull()?.coerceAtMost(total - 1) ?: (total - 1)
            val length = end - start + 1
            newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, MIME_BINARY,
                throttled(bytes, start.toInt(), length.toInt()), length)
                .apply { addHeader("Content-Range", "bytes $start-$end/$total") }
        }
        response.addHeader("Accept-Ranges", "bytes")
        return response
    }

    /** The artifact whose URL is the request path (after the prefix) or whose URL path is the request path. */
    private fun findArtifact(path: String): DownloadArtifact? =
        VoicePackCatalog.ALL_PACKS.flatMap { it.artifacts }.firstOrNull { artifact ->
            val url = artifact.url
            path == URI(url).path || path == "/$url" || path == "/" + url.replaceFirst("://", ":/")
        }

    private fun buildArtifact(artifact: DownloadArtifact): ByteArray {
        val name = artifact.fileName
        if (!artifact.isArchive) return placeholderModel(name)
        val spec = VoicePackCatalog.ALL_PACKS.first { artifact in it.artifacts }
        val top = name.removeSuffix(".tar.bz2")
        val files: Map<String, ByteArray> = when (spec.architecture) {
            EngineArchitecture.VITS -> mapOf(
                "${top.removePrefix("vits-piper-")}.onnx" to placeholderModel(name),
                "tokens.txt" to PHONEME_TOKENS,
                "espeak-ng-data/phontab" to "placeholder espeak-ng data\n".toByteArray(),
            )
            EngineArchitecture.ZIPVOICE_CLONE -> {
                val suffix = if (spec.id == VoicePackCatalog.PACK_ZIPVOICE_CLONE_FP32) "onnx" else "int8.onnx"
                mapOf(
                    "encoder.$suffix" to placeholderModel("$top encoder"),
                    "decoder.$suffix" to placeholderModel("$top decoder"),
                    "tokens.txt" to PHONEME_TOKENS,
                    "lexicon.txt" to LEXICON,
                )
            }
            EngineArchitecture.ASR_PARAFORMER -> mapOf(
                "model.int8.onnx" to placeholderModel(name),
                "tokens.txt" to HANZI_TOKENS,
            )
        }
        val out = ByteArrayOutputStream()
        TarArchiveOutputStream(BZip2CompressorOutputStream(out)).use { tar ->
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
            val dirs = (listOf("$top/") + files.keys.filter { '/' in it }.map { "$top/${it.substringBeforeLast('/')}/" }).distinct()
            for (dir in dirs) {
                tar.putArchiveEntry(TarArchiveEntry(dir).apply { modTime = FIXED_TIME })
                tar.closeArchiveEntry()
            }
            for ((file, content) in files) {
                tar.putArchiveEntry(TarArchiveEntry("$top/$file").apply { size = content.size.toLong(); modTime = FIXED_TIME })
                tar.write(content)
                tar.closeArchiveEntry()
            }
        }
        return out.toByteArray()
    }

    private fun placeholderModel(what: String): ByteArray =
        "placeholder model file ($what) for the sherpa-onnx stand-in: it is checked for, never loaded\n".toByteArray()

    private fun throttled(bytes: ByteArray, offset: Int, length: Int): InputStream {
        val source = bytes.inputStream(offset, length)
        if (bytesPerSecond <= 0) return source
        val chunk = (bytesPerSecond / 10).coerceAtLeast(1)
        return object : FilterInputStream(source) {
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                Thread.sleep(100)
                return super.read(b, off, minOf(len, chunk))
            }
        }
    }

    companion object {
        private const val MIME_BINARY = "application/octet-stream"
        private val FIXED_TIME = java.util.Date(1_700_000_000_000L)
        private val PHONEME_TOKENS =
            (listOf("_", "^", "$", " ") + ('a'..'z').map { it.toString() } + listOf("ə", "ɪ", "ʊ", "ŋ", "ʂ", "ɕ"))
                .mapIndexed { id, token -> "$token $id" }.joinToString("\n", postfix = "\n").toByteArray()
        private val LEXICON = "你 n i3\n好 h ao3\n天 t i an1\n气 q i4\n".toByteArray()
        private val HANZI_TOKENS = (listOf("<blank>", "<s>", "</s>") +
            "的一是在不了有和人这中大为上个国我以要他时来用们生到作地于出就分对成会可主发年动同工也能下过子说产种面而方后多定行学法所民得经十三之进着等部度家电力里如水化高自二理起小物现实加量都两体制机当使点从业本去把性好应开它合还因由其些然前外天政四日那社义事平形相全表间样与关各重新线内数正心反你明看原又么利比或但质气第向道命此变条只没结解问意建月公无系军很情者最立代想已通并提直题党程展五果料象员革位入常文总次品式活设及管特件长求老头基资边流路级少图山统接知较将组见计别她手角期根论运农指几九区强放决西被干做必战先回则任取据处队南给色光门即保治北造百规热领七海口东导器压志世金增争济阶油思术极交受联什认六共权收证改清己美再采转更单风切打白教速花带安场身车例真务具万每目至达走积示议声报斗完类八离华名确才科张信马节话米整空元况今集温传土许步群广石记需段研界拉林律叫且究观越织装影算低持音众书布复容儿须际商非验连断深难近矿千周委素技备半办青省列习响约支般史感劳便团往酸历市克何除消构府称太准精值号率族维划选标写存候毛亲快效斯院查江型眼王按格养易置派层片始却专状育厂京识适属圆包火住调满县局照参红细引听该铁价严"
                .map { it.toString() }).distinct().mapIndexed { id, token -> "$token $id" }.joinToString("\n", postfix = "\n").toByteArray()

        /** `PackMirrorStub PORT [BYTES_PER_SECOND]`: serves until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = PackMirrorStub(args.getOrNull(0)?.toInt() ?: 8091, args.getOrNull(1)?.toInt() ?: 0)
            server.start(SOCKET_READ_TIMEOUT, false)
            println("Pack mirror stand-in on ${server.prefix} (set it as the custom mirror prefix)")
            CountDownLatch(1).await()
        }
    }
}
