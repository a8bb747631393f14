package com.cytelix.piaoquanvideoplus.videocreate

/**
 * 录音配音初始化状态
 */
const val RECORD_VOICE_INIT = 0

/**
 * 录音配音 字音合并中
 */
const val RECORD_VOICE_MERGING = 1

/**
 * 录音配音 字音合并中 显示进度
 */
const val RECORD_VOICE_TRANSLATE_PROGRESS = 2

/**
 * 录音配音 转字幕成功
 */
const val RECORD_VOICE_TRANSLATE_SUCCESS = 3

/**
 * 录音配音 转字幕失败
 */
const val RECORD_VOICE_TRANSLATE_FAIL = 4

/**
 * 录音配音 重新转字幕
 */
const val RECORD_VOICE_RE_TRANSLATE = 5


/**
 * 音源为空
 */
const val VOICE_SOURCE_EMPTY = 0

/**
 * 音源为合成器合成
 */
const val VOICE_SOURCE_SYNTHESIZER = 1

/**
 * 音源为录音
 */
const val VOICE_SOURCE_RECORD = 2


/**
 * 字幕来源-输入
 */
const val SUBTITLE_SOURCE_INPUT = 0

/**
 * 字幕来源-录音转字幕
 */
const val SUBTITLE_SOURCE_RECORD_TRANSLATE = 1

/**
 * 配音渠道-阿里云
 */
const val SPEAKER_CHANNEL_ALIYUN = "aliyun"

/**
 * 配音渠道-deepsound
 */
const val SPEAKER_CHANNEL_DEEPSOUND = "deepsound"
