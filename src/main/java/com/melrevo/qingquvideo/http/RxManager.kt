package com.melrevo.qingquvideo.http

import rx.Subscription
import rx.subscriptions.CompositeSubscription

/**
 * Holds the requests of a screen: [clear] ends them for good (on destroy), [reset] ends them and takes new ones.
 */
class RxManager {
    private var subscriptions = CompositeSubscription()

    fun add(subscription: Subscription) = subscriptions.add(subscription)

    fun clear() = subscriptions.unsubscribe()

    fun reset() {
        subscriptions.unsubscribe()
        subscriptions = CompositeSubscription()
    }
}
