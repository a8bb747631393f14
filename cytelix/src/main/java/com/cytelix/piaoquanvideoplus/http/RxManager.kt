package com.cytelix.piaoquanvideoplus.http

import rx.Subscription
import rx.subscriptions.CompositeSubscription

/** Keeps the subscriptions of a page so that they end with it. */
class RxManager {
    private var subscriptions = CompositeSubscription()

    fun add(subscription: Subscription?) {
        subscription ?: return
        if (subscriptions.isUnsubscribed) subscriptions = CompositeSubscription()
        subscriptions.add(subscription)
    }

    /** Unsubscribes all; later adds still work. */
    fun clear() = subscriptions.clear()

    /** Drops the running requests and starts over. */
    fun reset() {
        subscriptions.unsubscribe()
        subscriptions = CompositeSubscription()
    }
}
