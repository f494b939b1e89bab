package com.weldetix.app.engine

import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The text and audio rules the engine's jobs rest on. */
class EngineRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val splitter = NovelTextSplitter

    @Test fun sanitizeCleansSymbolsAndReadsNumbersAloud() {
        assertEquals("", splitter.sanitize("  *** \n", true))
        assertEquals("第三章，风起 他说\"走吧\"，好吧，看", splitter.sanitize("第三章  风起\n他说&quot;走吧&quot;……好吧——===***===看", true))
        // Symbol cleaning is a setting: without it decorative runs stay.
        assertEquals("好吧，===***===看", splitter.sanitize("好吧——===***===看", false))
        assertEquals(
            "二十三级的战士有三到五个，占百分之二十五，三分之一的人，二零二四年，比分十七比二十七，" +
                "温度零下三摄氏度，价格一点二五元，共一万零八十六人，加二攻击",
            splitter.sanitize("Lv.23的战士有3-5个，占25%，1/3的人，2024年，比分17:27，温度-3℃，价格1.25元，共10086人，+2攻击", true),
        )
        assertEquals("第十二章 共一千零五人 十万 负七 B 二", splitter.normalizeNumbersAndSymbols("第12章 共1005人 100000 -7 B-2"))
    }

    @Test fun clausesSplitAtPunctuationAndDialogueAtQuotes() {
        val text = "天色已晚，他们还在赶路。前方传来一阵马蹄声，所有人都停了下来！有人问：那是谁？没有人回答。"
        assertEquals(
            listOf("天色已晚，他们还在赶路。", "前方传来一阵马蹄声，所有人都停了下来！", "有人问：那是谁？没有人回答。"),
            splitter.splitIntoStreamingClauses(text, fastFirstClause = true, maxGroupLen = 20),
        )
        // One long run without punctuation is cut every maxGroupLen characters.
        assertEquals(listOf(20, 20, 20, 10), splitter.splitIntoStreamingClauses("一".repeat(70), false, 20).map { it.length })
        // ZipVoice chunks keep every character; they close on real punctuation.
        val hanzi = { s: String -> s.filter { it.code in 0x4E00..0x9FFF } }
        val chunks = splitter.splitForZipVoiceClauses(text, 12)
        assertEquals(hanzi(text), chunks.joinToString("") { hanzi(it) })
        assertTrue(chunks.size > 1 && chunks.all { it.last() in "，。！？" })
        assertEquals(
            listOf(SpeechSegment("他说：", false), SpeechSegment("走吧。", true), SpeechSegment("她点头", false),
                SpeechSegment("好", true), SpeechSegment("。\"未闭合", false)),
            splitter.splitNarratorAndDialogue("他说：“走吧。”她点头「好」。\"未闭合"),
        )
    }

    @Test fun wavRoundTripResamplingAndTrimWindow() {
        val sine = FloatArray(24000) { (0.5 * sin(2 * PI * 440 * it / 24000)).toFloat() }
        val wav = File(tmp.root, "sine.wav").also { AudioProcessor.saveWavFile(it, sine, 24000) }
        val back = AudioProcessor.readWavToMono24k(wav)
        assertEquals(24000, back.sampleRate)
        assertTrue(sine.indices.all { abs(sine[it] - back.samples[it]) < 1e-4f })
        assertEquals(0.75f, AudioProcessor.readWavToMono24k(wav, maxDurationSec = 0.75f).durationSec, 1e-3f)

        val down = AudioProcessor.resampleSinc(sine, 24000, 16000)
        assertEquals(16000, down.size)
        assertEquals(0.5f, down.copyOfRange(100, 15900).maxOrNull()!!, 0.01f)

        // Bursts of 0.6 s with 0.2 s pauses, starting loud: the window opens and closes in a pause.
        val bursts = FloatArray(24000 * 6) { val t = it / 24000f; if (t % 0.8f < 0.6f) (0.4 * sin(2 * PI * 200 * t)).toFloat() else 0f }
        val (start, end) = AudioProcessor.findSmartCleanWindow(bursts, 24000, 2.4f, 4.2f)
        assertEquals(0.64f, start, 1e-3f)
        assertEquals(3.12f, end, 1e-3f)
        assertEquals(0f to 1f, AudioProcessor.findSmartCleanWindow(FloatArray(24000), 24000))
    }
}
