/*
 * The states a decoder moves through, from stopped to finished.
 */
package com.cytelix.piaoquanvideoplus.videocreate.codec.decode

enum class DecodeState { STOP, START, DECODING, PAUSE, SEEKING, FINISH }
