/*
 * Manages offline voice packs on disk: it downloads catalog packs or imports user-picked files
 * into one directory per pack id, and publishes each pack's state as a map in a StateFlow. A
 * download runs as a coroutine tracked in activeJobs. It resolves the mirror URL, fetches each
 * artifact into a resumable .part file in the cache, then unpacks or copies it and flattens a lone
 * wrapper folder. A pack counts as installed only once an .onnx file is found and the
 * .installed_ok marker is written. Deletes first cancel and join any running job, so nothing is
 * written after the files are removed.
 */
package com.weldetix.app.data

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

/**
 * Owns pack storage, download jobs and the published install states; the init block seeds states
 * from disk, so directories and the flow must be set up before it runs.
 */
class VoicePackManager(
    private val context: Context,
    private val database: VoiceDatabase
) {
    /**
     * SupervisorJob keeps one failed or cancelled download from cancelling the others in the same
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * At most one job per pack id; startDownload refuses a second download while an entry exists,
     * and cancel or delete removes the entry.
     */
    private val activeJobs = ConcurrentHashMap<String, Job>()
    
    /**
     * Called on the download coroutine's thread after the marker is written, or in the caller's IO
     * context for imports, not on the main thread.
     */
    var onPackInstalledListener: ((String) -> Unit)? = null
    /**
     * Invoked before the pack directory is removed, and for deleteAllPacks once per directory name
     * found under the root.
     */
    var onPackDeletedListener: ((String) -> Unit)? = null

    /**
     * Installed packs live under filesDir, while partial downloads go to cacheDir, which the
     * system may clear; a cleared .part file only means the download restarts from zero.
     */
    val packsRootDir: File = File(context.filesDir, "voice_packs").apply { mkdirs() }
    private val tempDownloadDir: File = File(context.cacheDir, "pack_downloads").apply { mkdirs() }

    /**
     * Redirects are followed so mirrors and hosts that answer with a 3xx still deliver the
     * archive; the 60-second read timeout applies per read, not to the whole download.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * Keyed by pack id. Entries are replaced whole through updateState or by refreshAllStates,
     * never mutated in place.
     */
    private val _installStates = MutableStateFlow<Map<String, PackInstallState>>(emptyMap())
    val installStates: StateFlow<Map<String, PackInstallState>> = _installStates.asStateFlow()

    companion object {
        private const val TAG = "VoicePackManager"
    }

    init {
        refreshAllStates()
    }

    fun getPackDir(packId: String): File = File(packsRootDir, packId)

    /**
     * All three checks must pass: the directory, the marker written only after verification, and
     * at least one .onnx file anywhere below it. A half-extracted pack without the marker reads as
     * not installed.
     */
    fun isPackInstalled(packId: String): Boolean {
        val dir = getPackDir(packId)
        val marker = File(dir, ".installed_ok")
        return dir.exists() && marker.exists() && dir.walkTopDown().any { it.isFile && it.extension == "onnx" }
    }

    /**
     * Rebuilds states for catalog packs from disk. Packs outside the catalog drop out of the map,
     * and an Error state is replaced by Installed or NotInstalled.
     */
    fun refreshAllStates() {
        val snapshot = mutableMapOf<String, PackInstallState>()
        for (spec in VoicePackCatalog.ALL_PACKS) {
            val currentState = _installStates.value[spec.id]
            // Keep active download/extracting state alive
            if (currentState is PackInstallState.Downloading || currentState is PackInstallState.Extracting) {
                snapshot[spec.id] = currentState
                continue
            }
            if (isPackInstalled(spec.id)) {
                val sizeMb = calculateDirMb(getPackDir(spec.id))
                snapshot[spec.id] = PackInstallState.Installed(sizeMb)
            } else {
                snapshot[spec.id] = PackInstallState.NotInstalled
            }
        }
        _installStates.value = snapshot
    }

    fun getTotalUsedStorageMb(): Double = calculateDirMb(packsRootDir)

    private fun resolveMirrorUrl(rawUrl: String): String {
        val mirror = database.mirrorFlow.value
        val base = when (mirror) {
            DownloadMirror.DIRECT -> ""
            DownloadMirror.CUSTOM -> database.customMirrorPrefixFlow.value
            else -> mirror.prefix
        }
        return if (base.isEmpty()) rawUrl else "$base$rawUrl"
    }

    /**
     * Unknown ids are ignored silently, and so is a second call while a job for the id is still
     * registered.
     */
    fun startDownload(packId: String) {
        val spec = VoicePackCatalog.findById(packId) ?: return
        if (activeJobs.containsKey(packId)) return

        // Lazy start lets the job be put into activeJobs before any of its code runs.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val targetDir = getPackDir(packId)
                targetDir.mkdirs()
                
                val totalArtifacts = spec.artifacts.size
                var artifactIndex = 0

                for (artifact in spec.artifacts) {
                    ensureActive()
                    artifactIndex++
                    val partialLabel = if (totalArtifacts > 1) "($artifactIndex/$totalArtifacts) " else ""
                    // The "<packId>_" prefix is what deletePack uses to find this pack's
                    // leftovers. The name is stable across attempts, so a restarted download
                    // resumes from the bytes already on disk.
                    val tempFile = File(tempDownloadDir, "${packId}_${artifact.fileName}.part")

                    // Stage 1: Download with range resuming
                    val mirroredUrl = resolveMirrorUrl(artifact.url)
                    // The pack's total size is passed as the expected size for each artifact, used
                    // only when the server sends no length.
                    downloadWithResume(mirroredUrl, artifact.url, tempFile, spec.sizeMb, partialLabel, packId)

                    // Stage 2: Extract or copy
                    ensureActive()
                    // Archives are unpacked into the pack directory; other artifacts are copied in
                    // under their own file name. Every artifact of a pack shares the same target
                    // directory.
                    if (artifact.isArchive) {
                        updateState(packId, PackInstallState.Extracting("${partialLabel}正在解压离线人声模型..."))
                        try {
                            tempFile.inputStream().use { streamIn ->
                                extractArchiveStream(streamIn, artifact.fileName, targetDir) { fileName ->
                                    updateState(packId, PackInstallState.Extracting("${partialLabel}解压中: $fileName"))
                                }
                            }
                        } catch (e: Exception) {
                            // A file that does not extract is no finished download: a retry fetches it anew.
                            tempFile.delete()
                            throw e
                        }
                        // Flattening happens after each archive, so the next artifact is checked
                        // against the already-flattened layout.
                        flattenSingleSubfolderIfNeeded(targetDir)
                        tempFile.delete()
                    } else {
                        val targetFile = File(targetDir, artifact.fileName)
                        tempFile.copyTo(targetFile, overwrite = true)
                        tempFile.delete()
                    }
                }

                // Stage 3: Verify that a model file is present
                val hasOnnx = targetDir.walkTopDown().any { it.isFile && it.extension == "onnx" }
                if (!hasOnnx) {
                    throw IllegalStateException("解压完成但未检测到有效的 .onnx 离线模型文件")
                }

                // Written last, after verification, since isPackInstalled trusts this marker; a
                // crash before this line leaves the pack reading as not installed.
                File(targetDir, ".installed_ok").writeText(System.currentTimeMillis().toString())
                val finalSize = calculateDirMb(targetDir)
                updateState(packId, PackInstallState.Installed(finalSize))
                onPackInstalledListener?.invoke(packId)

            } catch (e: CancellationException) {
                // On cancel the .part file is kept for resuming. State falls back to Installed
                // only if a marker from an earlier complete install is still present.
                updateState(packId, if (isPackInstalled(packId)) PackInstallState.Installed(calculateDirMb(getPackDir(packId))) else PackInstallState.NotInstalled)
            } catch (e: Exception) {
                Log.e(TAG, "Download/extract failed for $packId", e)
                updateState(packId, PackInstallState.Error("下载失败: ${e.localizedMessage ?: "请尝试切换下载镜像源"}"))
            } finally {
                // The two-argument remove drops the entry only while it still maps to this job, so
                // a newer download started after cancelDownload keeps its entry.
                activeJobs.remove(packId, coroutineContext.job)
            }
        }
        // Registered before it starts, so its finally always finds its own entry; a second start
        // that lost the race never runs.
        if (activeJobs.putIfAbsent(packId, job) == null) job.start() else job.cancel()
    }

    fun cancelDownload(packId: String) {
        // Removing the entry at once lets a new startDownload begin even before the old job has
        // reached its finally block.
        activeJobs.remove(packId)?.cancel()
    }

    /**
     * Installs a voice pack from a local archive or .onnx file URI.
     */
    suspend fun importLocalArchive(packId: String, uri: Uri, displayName: String) = withContext(Dispatchers.IO) {
        // Imports are not tracked in activeJobs, so cancelDownload and deletePack cannot stop
        // them. A failure leaves any files already written in the pack directory, without the
        // marker.
        try {
            updateState(packId, PackInstallState.Extracting("正在从手机存储导入 $displayName ..."))
            val targetDir = getPackDir(packId)
            targetDir.mkdirs()

            // A null stream from the resolver skips the block and reaches the throw below. A name
            // ending in .onnx, in any case, is copied as-is; every other name must carry a
            // supported archive suffix.
            context.contentResolver.openInputStream(uri)?.use { streamIn ->
                if (displayName.endsWith(".onnx", true)) {
                    // Raw single onnx file import
                    val targetFile = File(targetDir, displayName)
                    FileOutputStream(targetFile).use { out ->
                        streamIn.copyTo(out)
                    }
                } else {
                    // Archive import
                    extractArchiveStream(streamIn, displayName, targetDir) { fileName ->
                        updateState(packId, PackInstallState.Extracting("导入中: $fileName"))
                    }
                    flattenSingleSubfolderIfNeeded(targetDir)
                }
            } ?: throw IllegalArgumentException("无法读取所选本地文件")

            val hasOnnx = targetDir.walkTopDown().any { it.isFile && it.extension == "onnx" }
            if (!hasOnnx) {
                throw IllegalStateException("压缩包中未找到有效的 .onnx 语音模型文件")
            }

            File(targetDir, ".installed_ok").writeText(System.currentTimeMillis().toString())
            updateState(packId, PackInstallState.Installed(calculateDirMb(targetDir)))
            onPackInstalledListener?.invoke(packId)
        } catch (e: Exception) {
            Log.e(TAG, "Local import failed", e)
            updateState(packId, PackInstallState.Error("本地导入失败: ${e.localizedMessage}"))
        }
    }

    /**
     * The order matters: cancel and wait, notify, remove the directory, clear temp parts, then
     * publish NotInstalled. The state set by the cancelled job's handler is thus overwritten last.
     */
    suspend fun deletePack(packId: String) = withContext(Dispatchers.IO) {
        // Waits for a running download or extraction to end, so it writes nothing after the delete.
        activeJobs.remove(packId)?.cancelAndJoin()
        onPackDeletedListener?.invoke(packId)
        val packDir = getPackDir(packId)
        if (packDir.exists()) {
            packDir.deleteRecursively()
        }
        // Clean up any leftover archive parts
        tempDownloadDir.listFiles()?.filter { it.name.startsWith("${packId}_") }?.forEach { it.delete() }
        updateState(packId, PackInstallState.NotInstalled)
    }

    suspend fun deleteAllPacks() = withContext(Dispatchers.IO) {
        // Keys are copied first because entries are removed while iterating. Each job is joined
        // one after another.
        activeJobs.keys.toList().forEach { activeJobs.remove(it)?.cancelAndJoin() }
        packsRootDir.listFiles()?.forEach { dir ->
            onPackDeletedListener?.invoke(dir.name)
            runCatching { dir.deleteRecursively() }
        }
        tempDownloadDir.listFiles()?.forEach {
            runCatching { it.delete() }
        }
        // With no active jobs left, every catalog pack is recomputed from the now empty directory.
        refreshAllStates()
    }

    /**
     * Resumes from the current length of destFile with a Range header. If the mirrored URL fails,
     * it retries once with the direct URL; a second failure, or a failure when both URLs are the
     * same, is rethrown.
     */
    private suspend fun downloadWithResume(
        url: String,
        fallbackDirectUrl: String,
        destFile: File,
        expectedPackMb: Double,
        stepLabel: String,
        packId: String
    ) = withContext(Dispatchers.IO) {
        var activeUrl = url
        var retriedWithDirect = false

        while (true) {
            try {
                // Recomputed on each attempt, so the direct-URL retry resumes from whatever the
                // mirror already wrote.
                var offset = if (destFile.exists()) destFile.length() else 0L
                val requestBuilder = Request.Builder()
                    .url(activeUrl)
                    .header("User-Agent", "YanKeVoice-Android/3.0")

                if (offset > 0L) {
                    requestBuilder.header("Range", "bytes=$offset-")
                }

                httpClient.newCall(requestBuilder.build()).execute().use { response ->
                    if (response.code == 416) {
                        // File is already fully downloaded
                        return@withContext
                    }
                    if (!response.isSuccessful) {
                        throw IllegalStateException("HTTP ${response.code}")
                    }

                    // A server that ignores Range answers 200; then isResuming is false and the
                    // file is rewritten from byte 0 instead of appended.
                    val isResuming = response.code == 206 && offset > 0L
                    val body = response.body ?: throw IllegalStateException("响应内容为空")
                    var totalBytes = body.contentLength()
                    if (totalBytes <= 0L) {
                        // Fallback to expected MB if content length not set
                        totalBytes = (expectedPackMb * 1024 * 1024).toLong()
                    } else if (isResuming) {
                        totalBytes += offset
                    }
                    // A full (non-ranged) response overwrites the file from the start
                    if (!isResuming) {
                        offset = 0L
                    }

                    val output = FileOutputStream(destFile, isResuming)
                    val input = body.byteStream()
                    val buffer = ByteArray(64 * 1024)
                    var bytesRead: Int
                    var downloadedSoFar = offset
                    var lastTick = 0L
                    var lastAmount = offset

                    output.use { outs ->
                        input.use { ins ->
                            while (ins.read(buffer).also { bytesRead = it } != -1) {
                                // Checked per 64 KiB chunk, so a cancel stops the copy within one
                                // buffer and leaves the written prefix for resuming.
                                ensureActive()
                                outs.write(buffer, 0, bytesRead)
                                downloadedSoFar += bytesRead

                                val now = System.currentTimeMillis()
                                val elapsed = now - lastTick
                                // Progress is published at most every 250 ms. Because lastTick
                                // starts at 0, the first chunk always publishes, with speed 0.
                                if (elapsed >= 250L) {
                                    val deltaBytes = (downloadedSoFar - lastAmount).toDouble()
                                    val elapsedSecs = elapsed.coerceAtLeast(1L) / 1000.0
                                    val speedMbs = if (lastTick == 0L) 0.0 else {
                                        (deltaBytes / (1024.0 * 1024.0)) / elapsedSecs
                                    }
                                    
                                    val doneMb = downloadedSoFar / (1024.0 * 1024.0)
                                    // Never below the amount done, so a fallback estimate smaller
                                    // than the real file does not show done > total.
                                    val totalMb = (totalBytes / (1024.0 * 1024.0)).coerceAtLeast(doneMb)
                                    
                                    // Capped at 0.99 so only the Installed state marks completion.
                                    // For example, 9.5 of 10 MiB gives 0.95.
                                    val progress = (downloadedSoFar.toFloat() / totalBytes.coerceAtLeast(1L)).coerceIn(0f, 0.99f)

                                    // Speeds of 0.05 MB/s or less, including the first tick, show
                                    // the connecting label instead of a figure.
                                    val speedStr = if (speedMbs > 0.05) "${String.format("%.1f", speedMbs)} MB/s" else "连接中..."
                                    updateState(packId, PackInstallState.Downloading(progress, doneMb, totalMb, "${stepLabel}下载中 $speedStr"))
                                    
                                    lastTick = now
                                    lastAmount = downloadedSoFar
                                }
                            }
                            outs.flush()
                        }
                    }
                }
                break // successfully finished download
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Cancellation was already rethrown above, so only real failures reach this retry.
                if (!retriedWithDirect && activeUrl != fallbackDirectUrl) {
                    activeUrl = fallbackDirectUrl
                    retriedWithDirect = true
                    Log.w(TAG, "Mirror failed, falling back to direct URL: $activeUrl", e)
                    continue
                }
                throw e
            }
        }
    }

    private fun extractArchiveStream(
        rawStream: InputStream,
        fileName: String,
        targetDir: File,
        onEntry: (String) -> Unit
    ) {
        val nameLower = fileName.lowercase()
        val buffered = BufferedInputStream(rawStream, 128 * 1024)
        
        // The format is chosen only by the file-name suffix, checked case-insensitively. The true
        // flag makes the bzip2 and gzip readers continue through concatenated streams.
        val archiveIn: ArchiveInputStream = when {
            nameLower.endsWith(".tar.bz2") || nameLower.endsWith(".tbz2") -> {
                TarArchiveInputStream(BZip2CompressorInputStream(buffered, true))
            }
            nameLower.endsWith(".tar.gz") || nameLower.endsWith(".tgz") -> {
                TarArchiveInputStream(GzipCompressorInputStream(buffered, true))
            }
            nameLower.endsWith(".tar") -> {
                TarArchiveInputStream(buffered)
            }
            nameLower.endsWith(".zip") -> {
                ZipArchiveInputStream(buffered)
            }
            else -> {
                throw IllegalArgumentException("不支持的压缩格式: $fileName（支持 .tar.bz2 / .tar.gz / .zip）")
            }
        }

        val canonicalDest = targetDir.canonicalPath
        archiveIn.use { ais ->
            var nextEntry: ArchiveEntry? = ais.nextEntry
            val buffer = ByteArray(64 * 1024)
            
            while (nextEntry != null) {
                // Leading "./" and "/" are stripped so absolute or dot-prefixed entries land
                // inside targetDir. A bare "./" entry becomes empty and is skipped.
                val entryName = nextEntry.name.removePrefix("./").trimStart('/')
                if (entryName.isEmpty()) {
                    nextEntry = ais.nextEntry
                    continue
                }

                val destFile = File(targetDir, entryName)
                val canonicalDestFile = destFile.canonicalPath
                // Reject entries that resolve outside targetDir (including sibling dirs sharing its name prefix)
                if (canonicalDestFile != canonicalDest && !canonicalDestFile.startsWith(canonicalDest + File.separator)) {
                    throw SecurityException("非法压缩包路径: ${nextEntry.name}")
                }

                if (nextEntry.isDirectory) {
                    destFile.mkdirs()
                } else {
                    destFile.parentFile?.mkdirs()
                    // Reports only the base name, not the path inside the archive.
                    onEntry(destFile.name)
                    FileOutputStream(destFile).use { fos ->
                        var count: Int
                        // The archive stream returns -1 at the end of the current entry, so this
                        // copies just one entry. Existing files of the same name are overwritten.
                        while (ais.read(buffer).also { count = it } != -1) {
                            fos.write(buffer, 0, count)
                        }
                    }
                }
                nextEntry = ais.nextEntry
            }
        }
    }

    /**
     * If targetDir has no .onnx file at its root and exactly one subdirectory,
     * move that subdirectory's contents up to targetDir's root.
     */
    private fun flattenSingleSubfolderIfNeeded(targetDir: File) {
        // The marker is ignored so that re-extracting over an installed pack still sees a single
        // wrapper folder. A null listing means nothing to flatten.
        val contents = targetDir.listFiles()?.filter { it.name != ".installed_ok" } ?: return
        val folders = contents.filter { it.isDirectory }
        val files = contents.filter { it.isFile }

        if (files.any { it.extension == "onnx" }) {
            // Already clean: model file is directly at targetDir root
            return
        }

        // Only one level is flattened. For example, a root holding just "vits/" with model.onnx
        // inside ends with model.onnx at the root.
        if (folders.size == 1) {
            val sub = folders.first()
            sub.listFiles()?.forEach { child ->
                val dest = File(targetDir, child.name)
                // Children whose names already exist at the root stay in the subfolder, which is
                // then kept because it is not empty.
                if (!dest.exists()) {
                    child.renameTo(dest)
                }
            }
            if (sub.listFiles().isNullOrEmpty()) {
                sub.delete()
            }
        }
    }

    /**
     * Counts every file below dir, marker included, as MiB. For example, 5,242,880 bytes gives
     * 5.0.
     */
    private fun calculateDirMb(dir: File): Double {
        if (!dir.exists()) return 0.0
        var totalBytes = 0L
        dir.walkTopDown().filter { it.isFile }.forEach { totalBytes += it.length() }
        return totalBytes / (1024.0 * 1024.0)
    }

    private fun updateState(packId: String, state: PackInstallState) {
        // update retries its lambda on contention, so progress from concurrent downloads cannot
        // drop another pack's entry.
        _installStates.update { current ->
            current + (packId to state)
        }
    }
}
