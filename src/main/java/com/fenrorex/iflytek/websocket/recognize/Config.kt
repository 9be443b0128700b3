package com.fenrorex.iflytek.websocket.recognize

import android.content.Context
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.vad.VADConfig

/**
 * 录音配置项
 */
data class Config(
    val context: Context,
    val sessionId: Int,
    val recogMode: Int,
    val language: Language,
    val vadConfig: VADConfig?
)
