/*
 * Declares a function-level marker annotation kept at runtime, so reflection can read it.
 */
package com.melrevo.qingquvideo.aspect

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class CheckLogin
