/*
 * Names the three source kinds a VoiceProfile's sourceType can take.
 */
package com.weldetix.app.data

enum class VoiceSourceType { PRESET, CLONED, MULTI_ROLE }
