package com.weldetix.app.data

import android.app.Application
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.OutputStream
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
    private val manager = VoicePackManager(app, VoiceDatabase(app))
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
}
