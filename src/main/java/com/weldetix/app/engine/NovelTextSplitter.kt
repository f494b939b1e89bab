/*
 * Turns raw Chinese novel text and reference transcripts into text that ZipVoice can speak, then
 * cuts it into synthesis chunks. sanitize and normalizeNumbersAndSymbols rewrite digits, units, Lv
 * markers and decoration into Chinese readings. splitNarratorAndDialogue separates quoted speech
 * from narration. splitForZipVoiceClauses gets punctuation-bounded clauses from
 * extractAtomicClauses and merges them up to a word budget, and splitOverlongUnpunctuatedClause
 * cuts long unpunctuated runs at scored breakpoints. formatChunkForZipVoice then settles each
 * chunk's punctuation. The object holds only constant tables and regexes, so calls share no
 * mutable state and can run in any order.
 */
package com.weldetix.app.engine

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * 网文朗读文本清洗与切句。
 *
 * 这里刻意保持轻清洗：保留中文语义、章节停顿、段落停顿和自然的逗号。
 */
object NovelTextSplitter {
    /**
     * Matches runs of three or more decoration characters, http(s) links and angle-bracket tags;
     * sanitize replaces each match with a comma only when cleanSymbols is set.
     */
    private val DECORATIVE_REGEX = Regex("[*=~_\\-#·]{3,}|https?://\\S+|<[^>]+>")
    /**
     * Ellipsis characters, two or more ASCII dots and dash runs; every caller turns a match into a
     * full-width comma, so these marks are read as pauses.
     */
    private val ELLIPSIS_DASH_REGEX = Regex("[…⋯]+|\\.{2,}|[—–―]+")
    /**
     * Captures a chapter heading such as 第十二章 and the spaces after it; the lookahead leaves the
     * next character in place, so "第十二章 归来" becomes "第十二章，归来".
     */
    private val CHAPTER_HEADING_SPACE_REGEX =
        Regex("(第[零一二三四五六七八九十百千万两\\d]+[章节回卷集部篇])[ \\t\u3000]+(?=\\S)")
    /**
     * Any whitespace run, newlines included, collapses to one space, so line breaks do not survive
     * the callers that apply it.
     */
    private val MULTI_SPACE_REGEX = Regex("\\s+")
    /**
     * A string counts as speakable only if it holds at least one Unicode letter or digit; pure
     * punctuation or quote fragments fail this and are dropped everywhere.
     */
    private val HAS_SPEAKABLE_CHAR = Regex("[\\p{L}\\p{N}]")

    // 对白引号：捕获引号内的台词文本。
    private val QUOTE_REGEX = Regex("“([^”]+)”|\"([^\"]+)\"|「([^」]+)」|『([^』]+)』")
    // 书名号、方括号等只删除符号本身，保留其中的文字。
    private val BOOK_BRACKET_REGEX = Regex("[《》〈〉【】〔〕]")
    /**
     * Quote, bracket and parenthesis characters in both widths; normalizeReferenceTranscript
     * deletes them, formatChunkForZipVoice turns them into commas, and extractAtomicClauses skips
     * them one character at a time.
     */
    private val STRIP_QUOTES_BRACKETS_REGEX = Regex("[“”‘’\"'「」『』【】《》〈〉〔〕（）()\\[\\]]")
    private val INTERNAL_PAUSE_PUNCT_REGEX = Regex("[，、：；,:;…⋯—–―]+")

    /**
     * 子句分隔标点，用于内部切段和静音修正。
     *
     * 特意不包含空格。
     */
    private val CLAUSE_DELIMITERS: Set<Char> = setOf(
        '，', '。', '！', '？', '；', '：', '、', ',', '.', '!', '?', ';', ':', '\n',
    )

    /**
     * Marks that finish a sentence; commas, colons and semicolons are deliberately absent, so
     * chunks ending in those are treated as mid-sentence.
     */
    private val SENTENCE_END_PUNCT: Set<Char> = setOf('。', '！', '？', '.', '!', '?')

    // 句末及强停顿标点，不包含逗号和顿号。
    private val STRONG_BREAK_PUNCT: Set<Char> = setOf(
        '。', '！', '？', '.', '!', '?', '；', ';', '：', ':', '\n',
    )

    // 零声母汉字：估算参考文本 token 数时按 1 计。
    private val ZERO_INITIAL_CJK_CHARS: Set<Char> = setOf(
        '\u554a', '\u963f', '\u5416', '\u9515', '\u55c4', '\u814c', '\u54ce', '\u54c0',
        '\u57c3', '\u6328', '\u5509', '\u953f', '\u6371', '\u7691', '\u764c', '\u55f3', '\u77ee',
        '\u853c', '\u972d', '\u827e', '\u7231', '\u7839', '\u9698', '\u788d', '\u5ad2', '\u7477',
        '\u5b89', '\u6c28', '\u5eb5', '\u8c19', '\u9e4c', '\u978d', '\u4ffa', '\u57ef', '\u94f5',
        '\u63de', '\u5cb8', '\u6309', '\u6848', '\u80fa', '\u6697', '\u9eef', '\u80ae', '\u6602',
        '\u76ce', '\u51f9', '\u71ac', '\u6556', '\u9068', '\u55f7', '\u7352', '\u87af', '\u7ff1',
        '\u8071', '\u8884', '\u5aaa', '\u62d7', '\u5965', '\u9a9c', '\u6fb3', '\u61ca', '\u93ca',
        '\u6b27', '\u6bb4', '\u74ef', '\u9e25', '\u5455', '\u5076', '\u85d5', '\u6004', '\u6ca4',
        '\u5662', '\u54e6', '\u5594', '\u963f', '\u5a40', '\u8bb9', '\u4fc4', '\u5a25', '\u5ce8',
        '\u9e45', '\u86fe', '\u989d', '\u5a40', '\u6076', '\u5384', '\u627c', '\u904f', '\u9102',
        '\u997f', '\u6115', '\u843c', '\u9cc4', '\u8bf6', '\u6b38', '\u6069', '\u84bd', '\u6441',
        '\u97a5', '\u513f', '\u800c', '\u9e38', '\u5c14', '\u8033', '\u8fe9', '\u9975', '\u6d31',
        '\u73e5', '\u4e8c', '\u8d30', '\u4f74',
    )

    // 连读/黏着词对：为保自然停顿，禁止在这些二元组内部切割。
    private val INSEPARABLE_BIGRAMS: Set<String> = setOf(
        "从来", "现在", "正在", "存在", "实在", "不在", "还在", "留在", "落在", "放在", "站在", "坐在",
        "不是", "而是", "但是", "却是", "就是", "才是", "也是", "还是", "都是", "全是", "只是", "已是",
        "虽然", "因为", "所以", "如果", "或者", "而且", "并且", "不过", "不仅", "不论", "不管", "无论",
        "完全", "已经", "一直", "一起", "一旦", "一定", "一点", "一切", "一般", "一样", "一下", "一些",
        "政治", "敏感", "联邦", "监管", "黑市", "补剂", "金融", "利润", "可控", "范围", "犹豫", "铁拳",
        // 动词+趋向 / 否定词+动词 / 常用搭配。
        "出来", "下来", "起来", "过来", "进来", "回来", "上来", "出去", "下去", "进去", "回去", "上去",
        "不受", "不快", "不在", "不会", "不能", "不要", "不敢", "不想", "不知", "不觉", "不禁", "不由",
        "没有", "知道", "看到", "感到", "告诉", "自己", "什么", "怎么", "为什么", "时候", "女儿", "傻子",
        "坚持", "算不", "不算", "打通", "经脉", "提升", "速度", "感觉", "流畅", "折磨", "感叹", "平均",
        "至少",
    )

    // 这些字后面不应作为切割位置。
    private val NON_SPLIT_AFTER_PREFIX: Set<Char> = setOf(
        '不', '没', '未', '别', '莫', '勿', '非', '很', '太', '最', '更', '极', '越', '真',
        '挺', '刚', '才', '正', '已', '第', '每', '各', '某',
    )

    // 在这些字后面切割通常更自然。
    private val GOOD_SPLIT_AFTER_PARTICLES: Set<Char> = setOf(
        '的', '了', '着', '过', '后', '时', '外', '内', '中', '前', '里',
    )

    // 在这些连词/介词前切割通常更自然。
    private val GOOD_SPLIT_BEFORE_CONJUNCTIONS: Set<Char> = setOf(
        '但', '而', '却', '便', '就', '也', '还', '又', '并', '或',
        '若', '如', '虽', '因', '让', '把', '被', '给', '向', '对', '从', '当',
    )

    /**
     * text already ends in exactly one punctuation mark added by flushCurrent; sentenceEndAfter is
     * true only when the source separator ended a sentence, and on a split clause only its last
     * piece carries it.
     */
    private data class AtomicClause(val text: String, val sentenceEndAfter: Boolean)

    // ── 英文 → 中文近音读法映射 ──
    // 策略：优先整词匹配（口语缩写有固定读法），兜底逐字母映射（保证每个英文字母都能读出来）。

    private val ZIPVOICE_WORD_PHONETICS: Map<String, String> = mapOf(
        // ── 游戏/网络常用缩写 ──
        "SSS" to "三艾斯",
        "SSR" to "艾斯艾斯阿尔",
        "SS" to "双艾斯",
        "VIP" to "维艾皮",
        "SVIP" to "超级维艾皮",
        "APP" to "诶皮皮",
        "BOSS" to "博斯",
        "MVP" to "艾姆维皮",
        "BUFF" to "巴夫",
        "DEBUFF" to "迪巴夫",
        "BUG" to "巴格",
        "EXP" to "经验值",
        "HP" to "生命值",
        "MP" to "法力值",
        "CD" to "冷却",
        "OK" to "欧克",
        "PK" to "皮克",
        "NPC" to "恩皮西",
        "AI" to "诶艾",
        "UI" to "优艾",
        "IP" to "艾皮",
        "ID" to "艾迪",
        // ── 常用缩写 ──
        "CEO" to "西伊欧",
        "KTV" to "克提维",
        "ICU" to "艾西优",
        "ATM" to "诶提艾姆",
        "DNA" to "迪恩诶",
        "RNA" to "阿尔恩诶",
        "CPU" to "西皮优",
        "GPU" to "吉皮优",
        "USB" to "优艾斯比",
        "PPT" to "皮皮提",
        "PDF" to "皮迪艾弗",
    )

    /** 逐字母读法映射（英文字母名读法），用于 [ZIPVOICE_WORD_PHONETICS] 未命中时的 fallback。 */
    private val LETTER_PHONETICS: Map<Char, String> = mapOf(
        'A' to "诶", 'B' to "比", 'C' to "西", 'D' to "迪",
        'E' to "伊", 'F' to "艾弗", 'G' to "吉", 'H' to "艾奇",
        'I' to "艾", 'J' to "杰", 'K' to "克", 'L' to "艾尔",
        'M' to "艾姆", 'N' to "恩", 'O' to "欧", 'P' to "皮",
        'Q' to "丘", 'R' to "阿尔", 'S' to "艾斯", 'T' to "提",
        'U' to "优", 'V' to "维", 'W' to "达布溜", 'X' to "艾克斯",
        'Y' to "歪", 'Z' to "泽",
    )

    /**
     * Case-insensitive, so Lv, LV and lv all match, with an optional dot and spaces; group 1 holds
     * only the digits, e.g. "Lv.23" gives "23".
     */
    private val LEVEL_REGEX = Regex("(?i)\\bLv\\.?\\s*(\\d+)")
    /**
     * Letters only, so digits next to a word, as in "A1", stay outside the match and are left to
     * the number rules.
     */
    private val ASCII_WORD_REGEX = Regex("[A-Za-z]+")
    /**
     * Needs exactly four digits starting with 1 or 2, not preceded by another digit and followed
     * by 年; these are read digit by digit rather than as a cardinal.
     */
    private val YEAR_REGEX = Regex("(?<!\\d)([12]\\d{3})\\s*年")

    // ── 数字转换正则 ──
    private val PLUS_MODIFIER_REGEX = Regex("(?<![A-Za-z0-9])\\+\\s*(?=\\d)")
    /**
     * Accepts a minus sign and a decimal part, so "-3.5%" captures "-3.5", which
     * convertNumberToken reads as 负三点五.
     */
    private val PERCENT_REGEX = Regex("(-?\\d+(?:\\.\\d+)?)\\s*[%％]")
    private val PERMILLE_REGEX = Regex("(-?\\d+(?:\\.\\d+)?)\\s*‰")
    /**
     * Numerator up to 4 digits, denominator up to 5, and neither side may touch another digit or
     * slash, so chains such as "1/2/3" are not read as fractions; "2/3" becomes 三分之二.
     */
    private val FRACTION_REGEX = Regex("(?<![\\d/])(\\d{1,4})\\s*/\\s*(\\d{1,5})(?![\\d/])")
    /**
     * A range is recognised only when a unit from the lookahead list follows, so "3-5个" becomes
     * 三到五个 while a bare "3-5" falls to the integer rule.
     */
    private val RANGE_NUM_REGEX = Regex(
        "(\\d+(?:\\.\\d+)?)\\s*[~～\\-—–]\\s*(\\d+(?:\\.\\d+)?)(?=[个只条次天年岁米章回层成倍秒分时点万亿%％度])",
    )
    /**
     * Both sides are 1 to 4 digits not touching other digits, with a half- or full-width colon
     * between them.
     */
    private val RATIO_REGEX = Regex("(?<!\\d)(\\d{1,4})\\s*[:：]\\s*(\\d{1,4})(?!\\d)")
    /**
     * The lookarounds reject a number preceded by a digit or dot, or followed by ".digit"; in
     * "1.2.3" no decimal matches, so each digit group falls to INTEGER_REGEX.
     */
    private val DECIMAL_REGEX = Regex("(?<![\\d.])(-?\\d+)\\.(\\d+)(?!\\.\\d)")
    // 明确带负号和温度单位的数值直接转成「零下 X 摄氏度」。
    private val SIGNED_TEMP_REGEX = Regex("(?:零下\\s*)?-(\\d+(?:\\.\\d+)?)\\s*(?:℃|°C|度)")
    /**
     * Picks up every remaining digit run with an optional leading minus; it runs last, after the
     * earlier rules have already turned their digits into Chinese characters.
     */
    private val INTEGER_REGEX = Regex("(?<!\\d)-?\\d+(?!\\d)")

    // ── 中文数字工具 ──
    private val CN_DIGITS = charArrayOf('零', '一', '二', '三', '四', '五', '六', '七', '八', '九')
    /**
     * Indexed 0..3 by sectionToChinese through its names array, giving no unit, 十, 百 or 千 for the
     * ones, tens, hundreds and thousands place.
     */
    private val SMALL_UNITS = arrayOf("", "十", "百", "千")

    private val SENTENCE_END_PUNCT_REGEX = Regex("[。！？.!?]+")

    /** 参考转写原文清洗：仅做引用/装饰符标准化，保留用户词序与实际标点。 */
    fun normalizeReferenceTranscript(rawRefText: String): String {
        // 〇 is swapped for 零 before number handling so that it is read as a digit.
        var result = rawRefText.replace('〇', '零')
        result = normalizeNumbersAndSymbols(result)
        result = transliterateEnglishForZipVoice(result).trim()
        // Quotes and brackets are deleted outright here, not turned into commas, so they add no
        // pause to the transcript.
        result = STRIP_QUOTES_BRACKETS_REGEX.replace(result, "")
        // Ellipses and dashes become commas after the quotes are gone, so a dash next to a quote
        // still leaves a pause.
        result = ELLIPSIS_DASH_REGEX.replace(result, "，")
        result = MULTI_SPACE_REGEX.replace(result, " ").trim()
        if (result.isEmpty()) return ""
        val last = result.last()
        // Guarantees the result ends in one sentence mark: a trailing full-width comma, 顿号,
        // semicolon or colon, or an ASCII comma, is replaced by 。, an existing 。！？.!? is kept, and
        // anything else gets 。 appended, e.g. "你好，" becomes "你好。".
        return when (last) {
            '，', ',', '、', '；', '：' -> result.dropLast(1) + "。"
            in SENTENCE_END_PUNCT -> result
            else -> "$result。"
        }
    }

    /**
     * 参考音频中有明显停顿而转写文字没有标点时，用静音段补回句内逗号。
     * 只在文本完全没有句内标点、词数较多时处理，避免误改正常短参考。
     */
    fun restoreTranscriptCommasFromAudioPauses(
        rawRefText: String,
        samples: FloatArray,
        sampleRate: Int,
    ): String {
        // normalized is either empty or ends in a sentence mark, which the length test below and
        // the split into body and mark rely on.
        val normalized = normalizeReferenceTranscript(rawRefText)
        // Under 13 characters there is too little text to place a comma, and below 8000 Hz the 20
        // ms framing below is not used.
        if (normalized.length < 13 || sampleRate < 8000) return normalized
        val sentenceMark = normalized.last()
        val body = normalized.dropLast(1).trim()
        // Commas are added only to bodies with no clause punctuation at all; any existing mark
        // means the transcript already has its pauses.
        if (body.any { it in CLAUSE_DELIMITERS }) return normalized
        val wordCount = countZipVoiceWords(body)
        if (wordCount < 12) return normalized
        // 20 ms frames with a 64-sample floor; at 16000 Hz this is 320 samples, and samples left
        // over after the last whole frame are ignored.
        val frameSize = (sampleRate * 0.02f).toInt().coerceAtLeast(64)
        val frameCount = samples.size / frameSize
        // At 20 ms per frame, 40 frames is 0.8 s of audio, the least this method will analyse.
        if (frameCount < 40) return normalized
        val rms = FloatArray(frameCount)
        val peak = FloatArray(frameCount)
        var maxRms = 0f
        // One pass computes each frame's RMS and absolute peak and the loudest RMS, which all
        // later thresholds are taken from.
        repeat(frameCount) { index ->
            val start = index * frameSize
            var sum = 0.0
            var framePeak = 0f
            repeat(frameSize) { offset ->
                val sample = samples[start + offset]
                sum += (sample * sample).toDouble()
                val magnitude = abs(sample)
                if (magnitude > framePeak) framePeak = magnitude
            }
            val value = sqrt(sum / frameSize).toFloat()
            rms[index] = value
            peak[index] = framePeak
            if (value > maxRms) maxRms = value
        }
        // A recording whose loudest frame is this quiet has no pause contrast to work with, so the
        // text is returned unchanged.
        if (maxRms < 0.008f) return normalized

        // 去掉首尾静音帧，只在有声区间内找停顿。
        val activeRms = maxRms * 0.055f
        var firstActive = 0
        while (firstActive < frameCount && rms[firstActive] < activeRms) firstActive++
        var lastActive = frameCount - 1
        // The condition lastActive > firstActive keeps at least one frame, and activeLength stays
        // at least 1 even when every frame is quiet.
        while (lastActive > firstActive && rms[lastActive] < activeRms) lastActive--
        val activeLength = lastActive - firstActive + 1
        if (activeLength < 35) return normalized

        // cumulative[i] is a running sum of sqrt(rms - floor) over the active frames; quiet frames
        // add nothing, so the sum tracks how far the speech has progressed, not clock time.
        val cumulative = FloatArray(activeLength)
        var activeEnergy = 0f
        val energyFloor = maxRms * 0.035f
        repeat(activeLength) { index ->
            activeEnergy += sqrt((rms[firstActive + index] - energyFloor).coerceAtLeast(0f))
            cumulative[index] = activeEnergy
        }
        // A near-zero total means there is no voiced energy to map onto characters, and the
        // division below would be meaningless.
        if (activeEnergy <= 0.0001f) return normalized

        // A frame counts as silent only when both its RMS is under 6.8% of the loudest and its
        // peak is under 28% of the loudest RMS, capped at 0.045.
        val silentRms = maxRms * 0.068f
        val silentPeak = (maxRms * 0.28f).coerceAtMost(0.045f)
        val pauseCenters = mutableListOf<Int>()
        var index = 0
        // Scans the active frames for runs of silent frames; each run is judged once and the scan
        // then jumps past it.
        while (index < activeLength) {
            val absoluteIndex = firstActive + index
            if (!(rms[absoluteIndex] < silentRms && peak[absoluteIndex] < silentPeak)) {
                index += 1
                continue
            }
            var end = index + 1
            while (end < activeLength) {
                val nextAbsolute = firstActive + end
                if (rms[nextAbsolute] < silentRms && peak[nextAbsolute] < silentPeak) {
                    end += 1
                } else {
                    break
                }
            }
            val durationFrames = end - index
            // Only pauses of at least 11 frames, about 220 ms at 20 ms frames, can become commas.
            if (durationFrames >= 11) {
                // 按累计能量把停顿位置映射到文字位置。
                val centerFraction = cumulative[(index + end) / 2] / activeEnergy
                // Pauses in the first or last 14% of the speech are ignored, since a comma there
                // would leave a very short piece.
                if (centerFraction in 0.14f..0.86f) {
                    val estimatedCommaIndex = (centerFraction * body.length)
                        .toInt()
                        .coerceIn(3, body.length - 4)
                    val searchFrom = (estimatedCommaIndex - 2).coerceAtLeast(3)
                    val searchTo = (estimatedCommaIndex + 2).coerceAtMost(body.length - 4)
                    var bestSplit = -1
                    // A candidate must score above -15 to be used; with 4 points lost per
                    // character of distance, any 50-, 60- or 80-point penalty rules a position
                    // out, while a particle bonus of +22 can win at distance 2 (-8 + 22 = 14).
                    var bestScore = -15
                    for (split in searchFrom..searchTo) {
                        // split is the index of the character the comma would follow, so the pair
                        // is the two characters the comma would separate.
                        val pair = "${body[split]}${body[split + 1]}"
                        var score = -abs(split - estimatedCommaIndex) * 4
                        if (pair in INSEPARABLE_BIGRAMS) score -= 80
                        if (body[split] in NON_SPLIT_AFTER_PREFIX) score -= 60
                        if (body[split + 1] in setOf('的', '了', '着', '过', '地', '得', '们', '到')) score -= 50
                        if (body[split] in GOOD_SPLIT_AFTER_PARTICLES && pair !in INSEPARABLE_BIGRAMS) score += 22
                        if (body[split + 1] in GOOD_SPLIT_BEFORE_CONJUNCTIONS && pair !in INSEPARABLE_BIGRAMS) {
                            score += 20
                        }
                        if (score > bestScore) {
                            bestScore = score
                            bestSplit = split
                        }
                    }
                    // A new comma must be at least 4 characters after the last one accepted, so
                    // two close pauses do not leave a one- or two-character piece.
                    if (bestSplit >= 0 && (pauseCenters.isEmpty() || bestSplit - pauseCenters.last() >= 4)) {
                        pauseCenters += bestSplit
                    }
                }
            }
            // Moves past the whole silent run so it is scored only once, and the scan carries on
            // after it.
            index = end
        }
        if (pauseCenters.isEmpty()) return normalized
        // Rebuilds the body with a full-width comma after each chosen index, then puts the
        // original sentence mark back.
        return buildString(body.length + pauseCenters.size + 1) {
            val commaIndexes = pauseCenters.toHashSet()
            body.forEachIndexed { itemIndex, char ->
                append(char)
                if (itemIndex in commaIndexes) append('，')
            }
            append(sentenceMark)
        }
    }

    /**
     * Returns "" for blank input or for text with no letter or digit left after cleaning;
     * otherwise returns single-spaced text with numbers already turned into Chinese.
     */
    fun sanitize(raw: String, cleanSymbols: Boolean): String {
        if (raw.isBlank()) return ""

        // Full-width digits and letters are made half-width first so the number regexes see them;
        // &amp; becomes 和 so it is read aloud, and CRLF becomes LF.
        var result = fullWidthToHalfWidthAlnum(raw)
            .replace('〇', '零')
            .replace("&nbsp;", " ")
            .replace("&quot;", "\"")
            .replace("&amp;", "和")
            .replace("\r\n", "\n")
            .trim()
        if (cleanSymbols) result = DECORATIVE_REGEX.replace(result, "，")
        // Numbers first, so a dash in "3—5个" is still read as a range before dashes become commas.
        result = normalizeNumbersAndSymbols(result)
        result = ELLIPSIS_DASH_REGEX.replace(result, "，")
        // This runs after number conversion, so a heading written as 第12章 already reads 第十二章 and
        // is matched by the Chinese-numeral branch.
        result = CHAPTER_HEADING_SPACE_REGEX.replace(result, "$1，")
        // The earlier replacements can leave commas side by side, e.g. a decoration run next to a
        // dash; each run becomes one full-width comma.
        result = Regex("[，,]{2,}").replace(result, "，")
        result = MULTI_SPACE_REGEX.replace(result, " ").trim()
        if (!HAS_SPEAKABLE_CHAR.containsMatchIn(result)) return ""
        return result
    }

    /** 归一化阿拉伯数字、Lv 等级标记与运算符。 */
    fun normalizeNumbersAndSymbols(input: String): String {
        if (input.isEmpty()) return input
        // Repeats the width and 〇 conversion so that this method gives the same result when called
        // directly rather than through sanitize.
        var result = fullWidthToHalfWidthAlnum(input).replace('〇', '零')

        // 游戏常用 Lv1 / Lv.23 / LV 12，读作「几级」，不是字母 L V 加数字。
        result = LEVEL_REGEX.replace(result) { match ->
            "${match.groupValues[1]}级"
        }

        // 这里只处理明确带负号的温度值。
        // 单独的 -3 或计算式里的 "-3" 仍交给普通整数转换，避免误改非温度语境。
        result = SIGNED_TEMP_REGEX.replace(result) { match ->
            "零下${convertNumberToken(match.groupValues[1])}摄氏度"
        }
        result = result.replace("℃", "摄氏度").replace("°C", "摄氏度").replace("℉", "华氏度")

        // 1. 加成：+2 -> 加2。
        result = PLUS_MODIFIER_REGEX.replace(result, "加")

        // 2. 年份：四位年份（1000-2999）后接「年」时逐位读。
        result = YEAR_REGEX.replace(result) { "${digitsToLiteralChinese(it.groupValues[1])}年" }

        // 3. 百分比必须放在小数点/斜杠拆分之前；目标格式固定为「百分之 X」。
        result = PERCENT_REGEX.replace(result) { "百分之${convertNumberToken(it.groupValues[1])}" }
        result = PERMILLE_REGEX.replace(result) { "千分之${convertNumberToken(it.groupValues[1])}" }

        // 4. 分数必须放在区间/比例之前；目标格式固定为「N分之M」。
        result = FRACTION_REGEX.replace(result) { match ->
            val numerator = match.groupValues[1]
            val denominator = match.groupValues[2]
            // 常用分母用「百/千/万」读作单字，语义更清楚；其余分母退回普通整数规则。
            val denominatorText = when (denominator) {
                "100" -> "百"
                "1000" -> "千"
                "10000" -> "万"
                else -> convertIntegerString(denominator)
            }
            "${denominatorText}分之${convertIntegerString(numerator)}"
        }

        // 5. 区间：3-5个 -> 三到五个。
        result = RANGE_NUM_REGEX.replace(result) {
            "${convertNumberToken(it.groupValues[1])}到${convertNumberToken(it.groupValues[2])}"
        }

        // 6. 比例：17:27 -> 十七比二十七。
        result = RATIO_REGEX.replace(result) {
            "${convertNumberToken(it.groupValues[1])}比${convertNumberToken(it.groupValues[2])}"
        }

        // 7. 小数：1.25 -> 一点二五。
        result = DECIMAL_REGEX.replace(result) { match ->
            val integerPart = convertIntegerString(match.groupValues[1])
            val fractionPart = digitsToLiteralChinese(match.groupValues[2])
            "${integerPart}点$fractionPart"
        }

        // 8. 裸整数兜底。
        result = INTEGER_REGEX.replace(result) {
            val raw = it.value
            if (!raw.startsWith("-")) return@replace convertIntegerString(raw)
            // 紧跟字母的连字符读作停顿（空格），其余负号读「负」。
            val minusIndex = it.range.first
            // Inside the lambda, result still holds the string being scanned, since the assignment
            // happens only after replace returns, so the match range indexes the right text.
            val previous = result.getOrNull(minusIndex - 1) ?: ' '
            if (previous in 'A'..'Z' || previous in 'a'..'z') {
                val abs = raw.substring(1)
                " ${convertIntegerString(abs)}"
            } else {
                "负${convertIntegerString(raw.substring(1))}"
            }
        }

        return result
    }

    // ── 内部数字转中文工具 ──

    /** 统一把一段数字文本转成自然中文读法；保留负号和小数点。 */
    private fun convertNumberToken(numStr: String): String {
        val text = numStr.trim()
        if (text.isEmpty()) return ""
        // 负号单独读作「负」。
        if (text.startsWith("-")) {
            return "负" + convertNumberToken(text.substring(1))
        }
        val dotIdx = text.indexOf('.')
        return if (dotIdx >= 0) {
            val intPart = text.substring(0, dotIdx)
            val fracPart = text.substring(dotIdx + 1)
            convertIntegerString(intPart) + "点" + digitsToLiteralChinese(fracPart)
        } else {
            convertIntegerString(text)
        }
    }

    /** 把整数字符串转成中文读法；短数字用常规读法，长串逐位读。 */
    private fun convertIntegerString(digitsOnly: String): String {
        if (digitsOnly.isEmpty()) return ""
        // 负数在此层也剥离，给直接调用方（如传入「-8」的小数整数部分）兜底。
        if (digitsOnly.startsWith("-")) {
            return "负" + convertIntegerString(digitsOnly.substring(1))
        }
        // 前导零、超过 12 位和 7..12 位无零的编号逐位读。
        if ((digitsOnly.length > 1 && digitsOnly.startsWith("0")) || digitsOnly.length > 12) {
            return digitsToLiteralChinese(digitsOnly)
        }
        if (digitsOnly.length in 7..12 && !digitsOnly.contains('0')) {
            return digitsToLiteralChinese(digitsOnly)
        }
        // Input that is not a plain Long, such as text with stray characters, falls back to
        // digit-by-digit reading.
        val value = digitsOnly.toLongOrNull() ?: return digitsToLiteralChinese(digitsOnly)
        return longToChineseCardinal(value)
    }

    /** 逐位数字保留前导零，适合电话、证件号等编号。 */
    private fun digitsToLiteralChinese(digits: String): String = buildString {
        digits.forEach { char ->
            val value = char.code
            if (value in 48..57) append(CN_DIGITS[value - 48]) else append(char)
        }
    }

    /** 把整数转成中文基础读法（亿、万、个三段）。 */
    private fun longToChineseCardinal(num: Long): String {
        if (num == 0L) return "零"
        // 负数递归到正数路径处理。
        if (num < 0) return "负" + longToChineseCardinal(-num)
        val yi = num / 100_000_000
        val wan = (num % 100_000_000) / 10_000
        val qian = num % 10_000
        return buildString {
            if (yi > 0) append(sectionToChinese(yi.toInt(), leadingSection = true)).append("亿")
            if (wan > 0) {
                // A 零 bridges a gap of missing thousands: 100020003 has yi=1, wan=2, qian=3 and
                // becomes 一亿零二万零三.
                if (yi > 0 && wan < 1_000) append("零")
                append(sectionToChinese(wan.toInt(), leadingSection = yi == 0L)).append("万")
            }
            if (qian > 0) {
                // Also adds 零 when the whole 万 section is zero, so 100001000 becomes 一亿零一千.
                if ((yi > 0 && wan == 0L) || (wan > 0 && qian < 1_000)) append("零")
                // Only the highest non-empty section is leading, so the 一 is dropped only there:
                // 110015 becomes 十一万零一十五.
                append(sectionToChinese(qian.toInt(), leadingSection = yi == 0L && wan == 0L))
            }
        }
    }

    /** 1..9999 分段按中文大数读法生成，处理「一百一十」「二千零二」。 */
    private fun sectionToChinese(section: Int, leadingSection: Boolean): String {
        if (section == 0) return ""
        // 大数最高段内「10..19」读作「十五」等省略一，后续分段必须保留「一」。
        if (leadingSection && section in 10..19) {
            return if (section == 10) "十" else "十${CN_DIGITS[section % 10]}"
        }
        return buildString {
            val units = intArrayOf(1000, 100, 10, 1)
            val names = intArrayOf(3, 2, 1, 0)
            // pendingZero records a zero digit seen after a non-zero one and emits a single 零
            // before the next non-zero digit: 2002 becomes 二千零二, while trailing zeros as in 1100
            // emit nothing, giving 一千一百.
            var pendingZero = false
            var hasValue = false
            var value = section
            for (i in units.indices) {
                val unit = units[i]
                val digit = value / unit
                value %= unit
                if (digit > 0) {
                    if (pendingZero) append('零')
                    append(CN_DIGITS[digit]).append(SMALL_UNITS[names[i]])
                    hasValue = true
                    pendingZero = false
                } else if (hasValue) {
                    pendingZero = true
                }
            }
        }
    }

    /**
     * Full-width digits and Latin letters are offset from ASCII by the same fixed amount, so '５'
     * becomes '5' and 'Ａ' becomes 'A'; every other character is kept.
     */
    private fun fullWidthToHalfWidthAlnum(s: String): String {
        // Returns the same instance when nothing needs changing, which avoids rebuilding the
        // string.
        val needConvert = s.any { it in '０'..'９' || it in 'Ａ'..'Ｚ' || it in 'ａ'..'ｚ' }
        if (!needConvert) return s
        return buildString(s.length) {
            for (ch in s) {
                val halfWidthCode = when (ch) {
                    in '０'..'９' -> ch.code - 0xFF10 + 0x30
                    in 'Ａ'..'Ｚ' -> ch.code - 0xFF21 + 0x41
                    in 'ａ'..'ｚ' -> ch.code - 0xFF41 + 0x61
                    else -> ch.code
                }
                append(halfWidthCode.toChar())
            }
        }
    }

    /**
     * 把英文字母词替换成可读的中文近音。
     *
     * 策略：
     * 1. 优先整词匹配——常用缩写（SSS、VIP、NPC 等）有固定口语读法；
     * 2. 兜底逐字母映射——保证任意英文词的每个字母都有发音。
     *
     * 例：
     * - `"VIP会员"` → `"维艾皮会员"`
     */
    fun transliterateEnglishForZipVoice(s: String): String {
        // The fixed words are replaced before the letter pass; otherwise the T or U would be
        // spelled out as a letter name.
        var result = s
            .replace("T恤", "体恤")
            .replace("t恤", "体恤")
            .replace("U盘", "优盘")
            .replace("u盘", "优盘")

        // "Lv5" becomes 五级 here directly, so this method also handles level markers on text that
        // never passed through normalizeNumbersAndSymbols.
        if (LEVEL_REGEX.containsMatchIn(result)) {
            result = LEVEL_REGEX.replace(result) { match ->
                convertIntegerString(match.groupValues[1]) + "级"
            }
        }
        if (!ASCII_WORD_REGEX.containsMatchIn(result)) return result

        // Lookups use the upper-cased word, so "vip" and "Vip" both become 维艾皮; only maximal
        // letter runs are matched, and they are replaced whole.
        return ASCII_WORD_REGEX.replace(result) { match ->
            val word = match.value.uppercase()

            // ── 步骤1：整词查表 ──
            val whole = ZIPVOICE_WORD_PHONETICS[word]
            if (whole != null) return@replace whole

            // ── 步骤2：逐字母兜底 ──
            word.fold(StringBuilder(word.length)) { sb, ch ->
                val part = LETTER_PHONETICS[ch]
                if (part != null) sb.append(part) else sb.append("")
                sb
            }.toString()
        }
    }

    /**
     * 估算参考文本在 ZipVoice 中的 token 数量：
     * 普通汉字计 2，零声母汉字与可见停顿标点计 1，结果至少为 4。
     */
    fun estimateZipVoicePromptTokens(cleanRefText: String): Int {
        val normalized = transliterateEnglishForZipVoice(cleanRefText)
        var tokens = 0
        for (ch in normalized) {
            when {
                ch in ZERO_INITIAL_CJK_CHARS -> {
                    tokens += 1
                }
                isCjkChar(ch) -> {
                    tokens += 2
                }
                ch in CLAUSE_DELIMITERS && !ch.isWhitespace() -> {
                    // 可见停顿标点计 1；换行等空白不计。
                    tokens += 1
                }
            }
        }
        return tokens.coerceAtLeast(4)
    }

    /** 按引号把文本拆成旁白与台词片段，各自单独合成。 */
    fun splitNarratorAndDialogue(text: String): List<SpeechSegment> {
        // Returns segments in text order, passing false for narration and true for quoted text;
        // the quote marks themselves are never included.
        if (text.isBlank()) return emptyList()
        val output = ArrayList<SpeechSegment>()
        var cursor = 0

        for (match in QUOTE_REGEX.findAll(text)) {
            if (match.range.first > cursor) {
                val narrator = text.substring(cursor, match.range.first).trim()
                if (HAS_SPEAKABLE_CHAR.containsMatchIn(narrator)) {
                    output.add(SpeechSegment(narrator, false))
                }
            }
            // Only one of the four capture groups is filled for a given quote style, so the first
            // non-empty group is the line of dialogue.
            val dialogue = match.groupValues.drop(1)
                .firstOrNull { it.isNotEmpty() }
                .orEmpty()
                .trim()
            if (HAS_SPEAKABLE_CHAR.containsMatchIn(dialogue)) {
                output.add(SpeechSegment(dialogue, true))
            }
            // The cursor moves past the closing quote so that the next narration slice starts
            // after it.
            cursor = match.range.last + 1
        }

        if (cursor < text.length) {
            val tail = text.substring(cursor).trim()
            if (HAS_SPEAKABLE_CHAR.containsMatchIn(tail)) {
                output.add(SpeechSegment(tail, false))
            }
        }

        // Guard so that speakable input never comes back as an empty list: the whole text is then
        // returned as one narration segment.
        return if (output.isEmpty() && HAS_SPEAKABLE_CHAR.containsMatchIn(text)) {
            listOf(SpeechSegment(text, false))
        } else {
            output
        }
    }

    /** ZipVoice 词数估算：CJK 单字、连续字母数字各算 1。 */
    fun countZipVoiceWords(text: String): Int {
        var count = 0
        var prevWasAscii = false
        for (ch in text) {
            when {
                isCjkChar(ch) -> {
                    count++
                    prevWasAscii = false
                }
                ch.isLetterOrDigit() -> {
                    if (!prevWasAscii) {
                        count++
                        prevWasAscii = true
                    }
                }
                else -> prevWasAscii = false
            }
        }
        return count
    }

    /**
     * 按空白与句内标点分词计数：CJK 单字和句末标点各算 1，
     * 其余连续的非分隔字符算 1。
     */
    fun countCppZipVoiceWords(text: String): Int {
        var count = 0
        var prevWasAscii = false
        for (ch in text) {
            when {
                isCjkChar(ch) || ch in SENTENCE_END_PUNCT -> {
                    count++
                    prevWasAscii = false
                }
                ch.isWhitespace() || ch == ',' || ch == ';' || ch == ':' ||
                    ch == '，' || ch == '；' || ch == '：' || ch == '、' -> {
                    prevWasAscii = false
                }
                else -> {
                    if (!prevWasAscii) {
                        count++
                        prevWasAscii = true
                    }
                }
            }
        }
        return count
    }

    /**
     * 提取原始片段（Atomic Clauses），保留片段内部的数字和点号。
     * 不在这里插入人工逗号，停顿语义交给真实标点符号。
     */
    private fun extractAtomicClauses(text: String, maxFallbackWords: Int): List<AtomicClause> {
        val clean = BOOK_BRACKET_REGEX.replace(text, "")
        val normalized = ELLIPSIS_DASH_REGEX.replace(clean, "，")
        val clauses = mutableListOf<AtomicClause>()
        val clause = StringBuilder()

        // Closes over clause and clauses; each call empties the buffer and appends zero or more
        // clauses.
        fun flushCurrent(separator: Char, sentenceEnd: Boolean) {
            val body = clause.toString().trim()
            clause.clear()
            // A flush with nothing speakable, e.g. "走了。”。", turns the previous clause's ending
            // into 。 and marks it a sentence end instead of adding a new clause.
            if (!HAS_SPEAKABLE_CHAR.containsMatchIn(body)) {
                // 没有可读字符（如只剩引号）时，把上一个片段改为句号收尾。
                if (sentenceEnd && clauses.isNotEmpty()) {
                    val last = clauses.removeAt(clauses.lastIndex)
                    val stripped = last.text.trimEnd { it in CLAUSE_DELIMITERS }
                    clauses.add(AtomicClause(stripped + "。", sentenceEndAfter = true))
                }
                return
            }
            // 超长子句按词数兜底切分。
            val finalPunc = when (separator) {
                '！', '!' -> '！'
                '？', '?' -> '？'
                in SENTENCE_END_PUNCT -> '。'
                else -> '，'
            }
            val sentenceLike = body + finalPunc
            // Every piece from the split already ends in punctuation; only the last piece inherits
            // the sentence-end flag.
            for ((index, part) in splitOverlongUnpunctuatedClause(sentenceLike, maxFallbackWords).withIndex()) {
                val isLast = index == splitOverlongUnpunctuatedClause(sentenceLike, maxFallbackWords).lastIndex
                clauses.add(AtomicClause(part, isLast && sentenceEnd))
            }
        }

        var index = 0
        while (index < normalized.length) {
            val ch = normalized[index]

            when {
                // Quote and bracket characters are never added to a clause; they force a comma
                // break only after 4 or more words, so in 他说“走吧” the short lead-in 他说 carries on
                // into the quoted text.
                ch.toString().matches(STRIP_QUOTES_BRACKETS_REGEX) -> {
                    // 引号括号本身不读；只有已攒够 4 个词时才在此处断开。
                    if (clause.isNotEmpty() && countZipVoiceWords(clause.toString()) >= 4) {
                        flushCurrent('，', false)
                    }
                    index += 1
                }

                // Each delimiter ends the current clause; 。！？.!? and newline also mark a sentence
                // end.
                ch in CLAUSE_DELIMITERS -> {
                    val sentenceEnd = ch in SENTENCE_END_PUNCT || ch == '\n'
                    // 分隔符本身不进入片段，并跳过紧随其后的引号括号。
                    index = (index + 1).let { scan ->
                        var cursor = scan
                        while (cursor < normalized.length) {
                            val next = normalized[cursor]
                            if (next.toString().matches(STRIP_QUOTES_BRACKETS_REGEX)) {
                                cursor += 1
                            } else {
                                break
                            }
                        }
                        cursor
                    }
                    flushCurrent(ch, sentenceEnd)
                }

                else -> {
                    clause.append(ch)
                    index += 1
                }
            }
        }

        // Text after the last delimiter is closed as a full sentence ending in 。.
        if (clause.isNotEmpty() && HAS_SPEAKABLE_CHAR.containsMatchIn(clause)) {
            flushCurrent('。', sentenceEnd = true)
        }
        return clauses
    }

    /**
     * 把文本切成适合 ZipVoice 合成的块，只在真实标点处合并。
     * 1. 先用 [extractAtomicClauses] 提取原子子句；
     * 2. Fast-first：首块控制得较短，尽早释放；
     * 3. 其余子句累积到接近 maxWordsPerChunk 再释放。
     */
    fun splitForZipVoiceClauses(
        text: String,
        maxWordsPerChunk: Int = 42,
        fastFirstChunk: Boolean = false,
    ): List<String> {
        // Newlines become spaces here, so extractAtomicClauses never sees a newline on this path.
        val clean = text.replace(MULTI_SPACE_REGEX, " ").trim()
        if (clean.isEmpty() || !HAS_SPEAKABLE_CHAR.containsMatchIn(clean)) return emptyList()
        // Whatever the caller passes, the budget stays within 12..56 words.
        val maxWords = maxWordsPerChunk.coerceIn(12, 56)

        val clauses = extractAtomicClauses(clean, maxWords).toMutableList()
        if (clauses.isEmpty()) return emptyList()

        val result = ArrayList<String>()
        val totalWords = clauses.sumOf { countZipVoiceWords(it.text) }

        var index = 0
        // ── 第一释放块：Fast-first ──
        // 首个子句过长时先切开，使首块更短。
        val fastFirstBudget = 15.coerceAtMost(maxWords)
        // A first clause of more than 16 words is cut with an 11-word limit, so the first chunk
        // can be released early.
        val fastFirstSplitSeed = 11
        // The fast path needs more than 11 words in total and a budget of at least 20; otherwise
        // every clause goes through the accumulation loop.
        if (fastFirstChunk && totalWords > 11 && maxWords >= 20) {
            if (countZipVoiceWords(clauses[0].text) > fastFirstBudget + 1) {
                val split = splitOverlongUnpunctuatedClause(clauses[0].text, fastFirstSplitSeed)
                if (split.size >= 2) {
                    val endsSentence = clauses[0].sentenceEndAfter
                    clauses.removeAt(0)
                    split.forEachIndexed { i, part ->
                        clauses.add(
                            i,
                            AtomicClause(part, sentenceEndAfter = i == split.lastIndex && endsSentence),
                        )
                    }
                }
            }
            val firstChunk = StringBuilder()
            // 首块攒到 6 个词即释放，且不超过 fastFirstBudget。
            while (true) {
                var clause = clauses.getOrNull(index) ?: break
                val wordTotal = countZipVoiceWords(firstChunk.toString())
                val clauseWords = countZipVoiceWords(clause.text)
                // When the chunk is still under 6 words and the next clause would overflow, that
                // clause is split with a limit of (15 - wordTotal) clamped to 7..12; e.g. 4 words
                // plus a 20-word clause uses a limit of 11, so a first piece of about 10 words
                // fits.
                if (firstChunk.isNotEmpty() &&
                    wordTotal < 6 &&
                    wordTotal + clauseWords > fastFirstBudget
                ) {
                    val split = splitOverlongUnpunctuatedClause(
                        clause.text,
                        (fastFirstBudget - wordTotal).coerceIn(7, 12),
                    )
                    if (split.size >= 2) {
                        val endsSentence = clause.sentenceEndAfter
                        clauses.removeAt(index)
                        split.forEachIndexed { i, part ->
                            val sub = AtomicClause(
                                part,
                                sentenceEndAfter = i == split.lastIndex && endsSentence,
                            )
                            clauses.add(index + i, sub)
                        }
                        clause = clauses[index]
                    }
                }
                val merged = if (firstChunk.isEmpty()) clause.text else mergeWithRealPunctuation(firstChunk.toString(), clause.text)
                val mergedWords = countZipVoiceWords(merged)
                // The very first clause is always taken even if it is over budget; later clauses
                // are taken only if the merged text stays within budget.
                if (firstChunk.isNotEmpty() && mergedWords > fastFirstBudget) break
                firstChunk.clear()
                firstChunk.append(merged)
                index += 1
                if (mergedWords >= 6) break
            }
            if (firstChunk.isNotEmpty()) result.add(firstChunk.toString())
        }

        // ── 后续缓冲块（Accumulate）：累积到 maxWords，超过即释放 ──
        val chunk = StringBuilder()
        var chunkEndsSentence = false
        while (index < clauses.size) {
            val clause = clauses[index]
            if (chunk.isEmpty()) {
                chunk.append(clause.text)
                chunkEndsSentence = clause.sentenceEndAfter
                index += 1
                continue
            }
            val merged = mergeWithRealPunctuation(chunk.toString(), clause.text)
            val mergedWords = countZipVoiceWords(merged)
            val chunkWords = countZipVoiceWords(chunk.toString())
            // 当前块已在句末收尾、词数足够且下一子句也不短时，按句号释放。
            val sentenceBoundaryGoodEnough =
                chunkEndsSentence &&
                    chunkWords >= 26 &&
                    maxWords >= 32 &&
                    countZipVoiceWords(clause.text) >= 6
            // continue leaves index unchanged, so the clause that did not fit starts the next
            // chunk.
            if (mergedWords > maxWords || sentenceBoundaryGoodEnough) {
                result.add(chunk.toString())
                chunk.clear()
                continue
            }
            chunk.clear()
            chunk.append(merged)
            chunkEndsSentence = clause.sentenceEndAfter
            index += 1
        }
        if (chunk.isNotEmpty()) {
            // 若末块过短且上一块可吸收，优先并入，避免最后孤短句单独冒头。
            val last = chunk.toString()
            val lastWords = countZipVoiceWords(last)
            // A tail under 5 words joins the previous chunk if the total stays within maxWords +
            // 6; e.g. 40 + 3 = 43 is within 48, so they merge.
            if (lastWords < 5 && result.isNotEmpty()) {
                val prev = result.removeAt(result.lastIndex)
                if (countZipVoiceWords(prev) + lastWords <= maxWords + 6) {
                    result.add(mergeWithRealPunctuation(prev, last))
                } else {
                    result.add(prev)
                    result.add(last)
                }
            } else {
                result.add(last)
            }
        }
        return result
    }

    /** 合并两个子句，左侧末尾没有停顿标点时补逗号。 */
    private fun mergeWithRealPunctuation(left: String, right: String): String {
        val leftText = left.trim()
        val rightText = right.trim()
        if (leftText.isEmpty()) return rightText
        if (rightText.isEmpty()) return leftText
        val leftJoined = when (leftText.last()) {
            '：', ':', '、', '；', ';' -> leftText.dropLast(1) + "，"
            in CLAUSE_DELIMITERS -> leftText
            else -> "$leftText，"
        }
        val leftLast = leftJoined.last()
        val rightFirst = rightText.first()
        return if (leftLast.isLetterOrDigit() && rightFirst.isLetterOrDigit()) {
            "$leftJoined，$rightText"
        } else {
            "$leftJoined$rightText"
        }
    }

    /**
     * 对**不含任何内部切分标点**的超长子句按词数切片。
     *
     * 多因子评分选断点：**接近目标切点优先** + 二元组韵律惩罚 + 虚词边界加分。
     */
    private fun splitOverlongUnpunctuatedClause(clause: String, maxFallbackWords: Int): List<String> {
        if (countZipVoiceWords(clause) <= maxFallbackWords) return listOf(clause)
        val trimmed = clause.trim()
        // The clause's own final mark is saved for the last piece; a clause with no mark gets a
        // comma.
        val tail = if (trimmed.isNotEmpty() && trimmed.last() in CLAUSE_DELIMITERS) {
            trimmed.last()
        } else {
            '，'
        }
        val body = trimmed.trimEnd { it in CLAUSE_DELIMITERS || it.isWhitespace() }
        // A word always takes at least one character, so this only returns early when counting the
        // trimmed body gives a smaller result.
        if (body.length <= maxFallbackWords) return listOf(clause)

        val parts = mutableListOf<String>()
        var offset = 0
        while (offset < body.length) {
            val remainder = body.substring(offset)
            val remainderWords = countZipVoiceWords(remainder)
            if (remainderWords <= maxFallbackWords) {
                parts.add("${remainder.trim()}$tail")
                break
            }

            // 关键：算出"平均每块该多少词"，防止总想把所有词都塞进第一段
            val numParts = (remainderWords + maxFallbackWords - 1) / maxFallbackWords
            val targetWords = (remainderWords + numParts - 1) / numParts
            // 只在目标词数附近的窗口内搜索断点
            val minCutWords = (targetWords - 4).coerceAtLeast(5)
            val maxCutWords = (targetWords + 4).coerceAtMost(maxFallbackWords)

            // Cuts are only taken at least 4 characters before the end of the remainder, so every
            // piece leaves at least 4 characters behind it; this also keeps index+1 below in
            // range.
            val lastLimit = remainder.length - 4 // 保证尾部至少留 4 字
            var wordsSeen = 0
            var inWord = false
            var bestCut = -1
            var bestScore = Int.MIN_VALUE

            for (index in remainder.indices) {
                if (index >= lastLimit) break
                val ch = remainder[index]
                when {
                    // Counts words the same way as countZipVoiceWords, so the window refers to the
                    // same word numbers as the limit.
                    isCjkChar(ch) -> { wordsSeen++; inWord = false }
                    ch.isLetterOrDigit() -> { if (!inWord) { wordsSeen++; inWord = true } }
                    else -> inWord = false
                }
                // A cut may fall after a CJK character or at the end of a letter or digit run,
                // never inside an English word or number.
                val atBoundary = !inWord || (index + 1 >= remainder.length || !remainder[index + 1].isLetterOrDigit())
                if (!atBoundary) continue
                if (wordsSeen < minCutWords) continue
                // 超出搜索窗口上限即停止
                if (wordsSeen > maxCutWords) break

                val left = remainder[index]
                val right = remainder[index + 1]
                val key = "$left$right"

                // 多因子评分
                var score = 0

                // ① 接近目标词数优先（核心）：每偏 1 词扣 2 分
                score -= abs(wordsSeen - targetWords) * 2

                // ② 黏合词问题：禁止在"从来""不在"等词内部切开
                val isInseparablePair = key in INSEPARABLE_BIGRAMS
                if (isInseparablePair) score -= 80

                // ③ 韵律惩罚：禁止在"不"+动词、"的"前等处切割
                if (left in NON_SPLIT_AFTER_PREFIX) score -= 60
                // Penalises a cut just before a particle that attaches to the word in front, so it
                // is not left at the start of the next piece.
                if (right in setOf('的', '了', '着', '过', '地', '得', '们')) score -= 50

                // ④ 在"的""了""着"等助词后切割是好的——但不能拆散黏合词
                if (left in GOOD_SPLIT_AFTER_PARTICLES && !isInseparablePair) score += 22

                // ⑤ 在"但""而""却"等连词前切割通常更自然
                if (right in GOOD_SPLIT_BEFORE_CONJUNCTIONS && !isInseparablePair) score += 20

                // ⑥ 在空白处切割加分
                if (left.isWhitespace()) score += 25

                if (score > bestScore) {
                    bestScore = score
                    bestCut = index
                }
            }

            // 扫描结束仍无切点时，按目标词数位置硬切
            if (bestCut < 0) {
                // Without a scored candidate, the cut falls at character index targetWords-1,
                // clamped to 4..length-5; character and word indexes agree only in pure CJK text.
                bestCut = (targetWords - 1).coerceIn(4, remainder.length - 5)
            }

            val cutEnd = bestCut + 1
            val piece = remainder.substring(0, cutEnd).trim()
            // A piece with nothing speakable is dropped, but the offset still moves past it.
            if (HAS_SPEAKABLE_CHAR.containsMatchIn(piece)) {
                parts.add("$piece，")
            }
            offset += cutEnd
        }
        return parts
    }

    /** 去掉句尾的 ` 。` 与停顿标点后，判断块内是否仍含停顿标点。 */
    fun hasIntentionalInternalPause(formattedChunk: String): Boolean {
        val body = formattedChunk
            .removeSuffix(" 。")
            .trimEnd { it in CLAUSE_DELIMITERS || it.isWhitespace() }
            .trim()
        return body.any { it in CLAUSE_DELIMITERS }
    }

    /**
     * Ignores trailing whitespace; empty text or text ending in a comma gives false.
     */
    fun endsWithSentencePunctuation(clause: String): Boolean {
        val last = clause.trimEnd().lastOrNull() ?: return false
        return last in SENTENCE_END_PUNCT
    }

    /**
     * 合成前整理：把 ZipVoice 容易生硬吞掉的符号改成逗号分隔。
     *
     * @return 以 `。`、`！` 或 `？` 收尾的文本；没有可读字符时返回空串。
     */
    fun formatChunkForZipVoice(rawChunk: String): String {
        // 去掉书名号，引号括号、省略号和破折号改为逗号。
        val transliterated = transliterateEnglishForZipVoice(rawChunk.replace('〇', '零'))
        val clean = transliterated.replace(BOOK_BRACKET_REGEX, "")
        // Quotes and brackets become commas here, unlike in normalizeReferenceTranscript, so
        // dialogue edges keep a short pause.
        val unquoted = clean.replace(STRIP_QUOTES_BRACKETS_REGEX, "，")
        val normalized = unquoted.replace(ELLIPSIS_DASH_REGEX, "，").trim()
        if (normalized.isEmpty()) return ""
        var zipVoiceSafe = normalized

        // 逐个剥掉尾部停顿符号，遇到感叹号/问号时记为句末标点。
        var finalMark = '。'
        // Strips the trailing run of marks from right to left; each ! or ? overwrites finalMark,
        // so the leftmost one wins: "真的吗？！" becomes "真的吗？".
        while (zipVoiceSafe.isNotEmpty() && zipVoiceSafe.last().let {
                it in CLAUSE_DELIMITERS || it == '…' || it == '—' || it == '-' || it == '~' || it == '～'
            }
        ) {
            when (zipVoiceSafe.last()) {
                '!', '！' -> finalMark = '！'
                '?', '？' -> finalMark = '？'
            }
            zipVoiceSafe = zipVoiceSafe.dropLast(1).trimEnd()
        }
        // Leading commas, dashes and tildes are removed so the chunk does not open with a pause.
        while (zipVoiceSafe.isNotEmpty() && zipVoiceSafe.first().let {
                it in CLAUSE_DELIMITERS || it == '-' || it == '~' || it == '～'
            }
        ) {
            zipVoiceSafe = zipVoiceSafe.drop(1).trimStart()
        }

        if (zipVoiceSafe.isEmpty() || !HAS_SPEAKABLE_CHAR.containsMatchIn(zipVoiceSafe)) return ""

        // 句内停顿符号统一为全角逗号，并折叠重复逗号。
        zipVoiceSafe = zipVoiceSafe
            .replace(Regex("[、：；:;…⋯—–―~～]+"), "，")
            .replace(Regex("[，,]+(?:\\s*[，,]+)*"), "，")
            .replace(Regex("([。！？])\\s*[，,]+"), "$1")
            .replace(Regex("\\s*，\\s*"), "，")
            .replace(MULTI_SPACE_REGEX, " ")
            .trim()

        return "$zipVoiceSafe$finalMark"
    }

    /**
     * 只有一个字的块：重复该字并加入停顿。
     * 返回值第二项表示是否做了展开。
     */
    fun expandStandaloneSingleCharForZipVoice(formattedChunk: String): Pair<String, Boolean> {
        if (countZipVoiceWords(formattedChunk) != 1) return formattedChunk to false
        // 取第一个汉字和最后一个句末标点
        val primary = formattedChunk.firstOrNull { isCjkChar(it) } ?: return formattedChunk to false
        // Takes the last sentence mark in the chunk, or 。 if there is none.
        val tail = formattedChunk.lastOrNull { it in SENTENCE_END_PUNCT } ?: '。'
        return "$primary，。$primary$tail" to true
    }

    /**
     * 按子句标点切成流式合成块：
     * 可选先释放一个短首块，其余子句按 maxGroupLen 字符合并。
     */
    fun splitIntoStreamingClauses(text: String, fastFirstClause: Boolean = true, maxGroupLen: Int = 42): List<String> {
        val clean = text.trim()
        if (clean.isEmpty()) return emptyList()
        // Text of 18 characters or fewer is returned as one piece without splitting.
        if (clean.length <= 18) return listOf(clean)

        val clauses = mutableListOf<String>()
        val current = StringBuilder()
        for (ch in clean) {
            current.append(ch)
            if (ch in CLAUSE_DELIMITERS) {
                val piece = current.toString().trim()
                if (HAS_SPEAKABLE_CHAR.containsMatchIn(piece)) clauses.add(piece)
                current.clear()
            }
        }
        if (current.isNotEmpty()) {
            val tail = current.toString().trim()
            if (HAS_SPEAKABLE_CHAR.containsMatchIn(tail)) clauses.add(tail)
        }

        if (clauses.size <= 1) {
            // Text without inner punctuation and longer than maxGroupLen + 12 is cut into
            // fixed-length slices: with the default 42, a 60-character run gives 42 + 18, even
            // mid-word.
            return if (clean.length > maxGroupLen + 12) clean.chunked(maxGroupLen) else listOf(clean)
        }

        val out = mutableListOf<String>()
        var index = 0
        if (fastFirstClause) {
            val earlyPieces = StringBuilder()
            // The first group collects whole clauses until it reaches 10 characters, so it may run
            // past 10 when a clause is long.
            while (index < clauses.size && earlyPieces.length < 10) {
                earlyPieces.append(clauses[index])
                index++
            }
            if (earlyPieces.isNotEmpty()) out.add(earlyPieces.toString())
        }

        val acc = StringBuilder()
        while (index < clauses.size) {
            val clause = clauses[index]
            // A clause longer than maxGroupLen still forms a whole group of its own; groups are
            // never cut here.
            if (acc.isEmpty()) {
                acc.append(clause)
            } else if (acc.length + clause.length <= maxGroupLen) {
                acc.append(clause)
            } else {
                out.add(acc.toString())
                acc.clear()
                acc.append(clause)
            }
            index++
        }
        if (acc.isNotEmpty()) {
            // A final group under 5 characters is joined onto the previous group without a
            // separator.
            if (acc.length < 5 && out.isNotEmpty()) {
                val last = out.removeAt(out.lastIndex)
                out.add(last + acc)
            } else {
                out.add(acc.toString())
            }
        }
        return out
    }

    /** 按完整句子切分；单块词数上限限制在 14..48。 */
    fun splitByCompleteSentences(text: String, maxSentenceLen: Int = 42): List<String> {
        val safe = maxSentenceLen.coerceIn(14, 48)
        return splitForZipVoiceClauses(text, maxWordsPerChunk = safe, fastFirstChunk = false)
    }

    /**
     * Covers the CJK Unified Ideographs block, Extension A and the Compatibility Ideographs in the
     * Basic Multilingual Plane; CJK punctuation is not included, nor are characters outside that
     * plane.
     */
    private fun isCjkChar(c: Char): Boolean =
        c in '\u4e00'..'\u9fff' || c in '\u3400'..'\u4dbf' || c in '\uf900'..'\ufaff'
}
