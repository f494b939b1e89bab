package com.weldetix.app.data

/**
 * User-facing preference for which clone engine to use.
 */
enum class CloneEnginePreference(val label: String) {
    /**
     * Labels are display text. The entry, not its label, identifies the choice.
     */
    AUTO("智能优选"),
    FAST_INT8("155M 轻量高速"),
    MASTER_FP32("507M 原画无损"),
}
