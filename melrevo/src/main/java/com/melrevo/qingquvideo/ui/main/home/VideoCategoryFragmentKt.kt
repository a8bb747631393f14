/*
 * Sets how many tabs count toward the category strip's measured width.
 */
@file:JvmName("VideoCategoryFragmentKt")

package com.melrevo.qingquvideo.ui.main.home

const val MAX_COUNT = 5
