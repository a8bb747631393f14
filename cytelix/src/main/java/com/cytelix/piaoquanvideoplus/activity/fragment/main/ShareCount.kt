/*
 * Mutable share counter; equality and copy go by count alone.
 */
package com.cytelix.piaoquanvideoplus.activity.fragment.main

data class ShareCount (var count: Int) {

}
