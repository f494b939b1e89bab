/*
 * Sends the exception's localized message to onError, falling back to fixed text if null.
 */
package com.weldetix.app.engine

/**
 * 上报错误信息
 */
private fun reportError(onError: (String) -> Unit, e: Exception) {
    onError(e.localizedMessage ?: "语音合成出错")
}
