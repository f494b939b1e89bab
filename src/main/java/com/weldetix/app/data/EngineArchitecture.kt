/*
 * Enumerates three engine architectures: ZIPVOICE_CLONE, VITS and ASR_PARAFORMER.
 */
package com.weldetix.app.data

enum class EngineArchitecture { ZIPVOICE_CLONE, VITS, ASR_PARAFORMER }
