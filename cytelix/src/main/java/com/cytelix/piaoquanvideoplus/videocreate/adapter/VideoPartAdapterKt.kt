package com.cytelix.piaoquanvideoplus.videocreate.adapter

/**
 * part封面更新
 * @see CreatePart
 */
const val PAYLOAD_UPDATE_PART_COVER = 2
/**
 * part 时长更新
 * @see CreatePart
 */
const val PAYLOAD_UPDATE_PART_DURATION = 1
