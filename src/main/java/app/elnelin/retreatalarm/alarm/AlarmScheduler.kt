package app.elnelin.retreatalarm.alarm

import android.content.Context

object AlarmScheduler {
    fun rescheduleAll(context: Context) {}
}
