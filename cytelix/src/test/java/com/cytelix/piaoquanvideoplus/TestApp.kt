package com.cytelix.piaoquanvideoplus

import org.greenrobot.eventbus.EventBus

/**
 * The app as each test starts it (robolectric.properties): with an event bus of its own, as each start of the app's process
 * has. Robolectric runs a class's tests in one process and empties the main thread's queue after each test; a process-wide
 * bus whose main-thread delivery was pending then would wait for it forever and hand no later test an event posted for the
 * main thread from another one (the export's draft status among them), and the screens and services a test left would take
 * the next test's events.
 */
class TestApp : App() {
    override fun onCreate() {
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        super.onCreate()
    }
}
