package com.weldetix.app.data

import android.app.Application
import android.net.Uri
import fi.iki.elonen.NanoHTTPD
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.archivers.ArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VoicePackManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val db = VoiceDatabase(app)
    private val manager = VoicePackManager(app, db)
    private val ids = VoicePackCatalog.ALL_PACKS.map { it.id }

    /** Writes entries (name to text) as a .tar.bz2, .tar.gz or .zip file and returns its Uri. */
    private fun archive(name: String, entries: Map<String, String>): Uri {
        val file = File(app.cacheDir, name)
        val raw: OutputStream = file.outputStream()
        val out: ArchiveOutputStream = when {
            name.endsWith(".zip") -> ZipArchiveOutputStream(raw)
            name.endsWith(".bz2") -> TarArchiveOutputStream(BZip2CompressorOutputStream(raw))
            else -> TarArchiveOutputStream(GzipCompressorOutputStream(raw))
        }
        out.use {
            entries.forEach { (entry, text) ->
                val bytes = text.toByteArray()
                it.putArchiveEntry(if (out is ZipArchiveOutputStream) ZipArchiveEntry(entry)
                    else TarArchiveEntry(entry).apply { size = bytes.size.toLong() })
                it.write(bytes)
                it.closeArchiveEntry()
            }
        }
        return Uri.fromFile(file)
    }

    private fun import(packId: String, name: String, entries: Map<String, String>) = runBlocking {
        manager.importLocalArchive(packId, archive(name, entries), name)
        manager.installStates.value[packId]
    }

    @Test
    fun importsEachArchiveKindFlatteningItsTopFolderThenDeletes() {
        val kinds = listOf("a.tar.bz2", "b.tar.gz", "c.zip")
        kinds.forEachIndexed { i, name ->
            val state = import(ids[i], name, mapOf("top/tokens.txt" to "a 1", "top/model.onnx" to "onnx"))
            assertTrue(state.toString(), state is PackInstallState.Installed)
            assertTrue(manager.isPackInstalled(ids[i]))
            assertEquals("onnx", File(manager.getPackDir(ids[i]), "model.onnx").readText())
            assertFalse(File(manager.getPackDir(ids[i]), "top").exists())
        }

        runBlocking { manager.deletePack(ids[0]) }
        assertFalse(manager.getPackDir(ids[0]).exists())
        assertEquals(PackInstallState.NotInstalled, manager.installStates.value[ids[0]])
        assertTrue(manager.isPackInstalled(ids[1]))

        runBlocking { manager.deleteAllPacks() }
        assertTrue(manager.packsRootDir.listFiles()!!.isEmpty())
        ids.forEach { assertEquals(PackInstallState.NotInstalled, manager.installStates.value[it]) }
    }

    @Test
    fun refusesArchiveWithoutOnnxAndEntryEscapingThePackFolder() {
        val noModel = import(ids[0], "n.tar.gz", mapOf("top/tokens.txt" to "a 1"))
        assertTrue(noModel.toString(), noModel is PackInstallState.Error)
        assertFalse(manager.isPackInstalled(ids[0]))

        val escaping = import(ids[1], "e.zip", mapOf("model.onnx" to "x", "../evil.onnx" to "x"))
        assertTrue(escaping.toString(), escaping is PackInstallState.Error)
        assertFalse(manager.isPackInstalled(ids[1]))
        assertFalse(File(manager.packsRootDir, "evil.onnx").exists())
    }

    @Test
    fun deletingAPackWhileItExtractsLeavesNothingInstalled() {
        // 64 MB of zeros ahead of the model keep the extraction busy; compressed they are tiny.
        val archive = ByteArrayOutputStream().also { raw ->
            TarArchiveOutputStream(BZip2CompressorOutputStream(raw)).use { tar ->
                listOf("top/filler.bin" to ByteArray(64 shl 20), "top/model.onnx" to "onnx".toByteArray()).forEach { (name, bytes) ->
                    tar.putArchiveEntry(TarArchiveEntry(name).apply { size = bytes.size.toLong() })
                    tar.write(bytes)
                    tar.closeArchiveEntry()
                }
            }
        }.toByteArray()
        val mirror = object : NanoHTTPD("127.0.0.1", 0) {
            override fun serve(session: IHTTPSession): Response =
                newFixedLengthResponse(Response.Status.OK, "application/x-bzip2", archive.inputStream(), archive.size.toLong())
        }.apply { start() }
        db.setMirror(DownloadMirror.CUSTOM)
        db.setCustomMirrorPrefix("http://127.0.0.1:${mirror.listeningPort}/")
        val installed = CountDownLatch(1)
        manager.onPackInstalledListener = { installed.countDown() }
        try {
            manager.startDownload(ids[0])
            runBlocking {
                manager.installStates.first { it[ids[0]] is PackInstallState.Extracting }
                manager.deletePack(ids[0])
            }
            // The extraction is not interrupted; it runs to its end either way.
            assertTrue(installed.await(60, TimeUnit.SECONDS))
        } finally {
            mirror.stop()
        }
        assertEquals(PackInstallState.NotInstalled, manager.installStates.value[ids[0]])
        assertFalse(manager.getPackDir(ids[0]).exists())
    }
}
