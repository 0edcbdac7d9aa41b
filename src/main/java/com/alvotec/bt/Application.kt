/*
 * Tracks how many of the app's activities sit between onStart and onStop, and keeps the running
 * instance in a static field so that code with no activity at hand can ask whether anything is on
 * screen.
 */
package com.alvotec.bt

import android.app.Activity
import android.os.Bundle

/**
 * Counts the app's started activities, so that isForeground tells whether one is on screen.
 */
class Application : android.app.Application() {
    companion object {
        private var current: Application? = null

        /**
         * Before onCreate has run, current is null and the count reads as 0, so the answer is
         * false.
         */
        fun isForeground(): Boolean = (current?.startedActivities ?: 0) > 0
    }

    private var startedActivities = 0

    override fun onCreate() {
        super.onCreate()
        current = this
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { startedActivities++ }
            override fun onActivityStopped(activity: Activity) { startedActivities-- }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
