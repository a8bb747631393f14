package com.melrevo.qingquvideo.http

/**
 * The subscriber of every request; a Kotlin class only for the named argument `loadingDialog = true` of its
 * callers, its members are in [ResponseSubscriber].
 */
abstract class BaseResponseSubscriber<T> @JvmOverloads constructor(loadingDialog: Boolean = false) : ResponseSubscriber<T>(loadingDialog)
