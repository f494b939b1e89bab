/*
 * Plays a mono 16-bit PCM buffer once through a streaming AudioTrack and suspends until playback
 * drains. The track is stopped and released afterwards, even if an exception is thrown.
 */
package com.weldetix.app.ui

import com.weldetix.app.engine.AudioProcessor

suspend fun playRawPcmOneShot(sampleRate: Int, pcm: ShortArray) {
  val minBuffer =
    android.media.AudioTrack.getMinBufferSize(
        sampleRate,
        android.media.AudioFormat.CHANNEL_OUT_MONO,
        android.media.AudioFormat.ENCODING_PCM_16BIT,
      )
      .coerceAtLeast(4096)
  val track =
    android.media.AudioTrack.Builder()
      .setAudioAttributes(
        android.media.AudioAttributes.Builder()
          .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
          .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
          .build()
      )
      .setAudioFormat(
        android.media.AudioFormat.Builder()
          .setSampleRate(sampleRate)
          .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
          .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO)
          .build()
      )
      .setBufferSizeInBytes(minBuffer * 2)
      .setTransferMode(android.media.AudioTrack.MODE_STREAM)
      .build()
  try {
    track.play()
    var offset = 0
    while (offset < pcm.size) {
      // A write may accept fewer samples than offered, so the offset advances by the returned
      // count. A zero or negative result ends the loop.
      val w = track.write(pcm, offset, pcm.size - offset)
      if (w <= 0) {
        break
      }
      offset += w
    }
    // This passes the number of samples actually written, not pcm.size, so only queued audio is
    // awaited.
    AudioProcessor.drainStreamAudioTrack(track, offset.toLong(), sampleRate)
  } finally {
    runCatching {
      track.stop()
      track.release()
    }
  }
}
