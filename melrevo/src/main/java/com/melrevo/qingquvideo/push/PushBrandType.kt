/*
 * Runtime-retained annotation with no parameters, readable through reflection.
 */
package com.melrevo.qingquvideo.push

@Retention(AnnotationRetention.RUNTIME)
annotation class PushBrandType
