/*
 * Calls the given completion callback once, on the caller's thread.
 */
package com.weldetix.app.engine

/**
 * 通知播放完成
 */
private fun notifyFinished(onFinished: () -> Unit) {
    onFinished()
}
