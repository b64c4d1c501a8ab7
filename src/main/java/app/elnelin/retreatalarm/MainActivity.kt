/*
 * Starts the app by re-registering saved alarms, copying starter tones on a background thread, and
 * then showing the alarm screen. Night mode and language are read from AlarmStore into Compose
 * state. AlarmsScreen reports changes through callbacks, which update that state (recomposing
 * theme and translations) and write the new value back to the store.
 */
package app.elnelin.retreatalarm

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import app.elnelin.retreatalarm.alarm.AlarmScheduler
import app.elnelin.retreatalarm.data.AlarmStore
import app.elnelin.retreatalarm.ui.theme.RetreatAlarmClockTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AlarmScheduler.rescheduleAll(this)                    // 저장된 알람 다시 예약
        Thread { copyStarterTones(applicationContext) }.start() // 기본 톤 복사 (백그라운드)

        enableEdgeToEdge()
        setContent {
            // Read only on first composition; later changes come through the callbacks below,
            // which set this state and persist it together.
            var isNight by remember { mutableStateOf(AlarmStore.isNight(this)) }
            var lang by remember { mutableStateOf(AlarmStore.lang(this)) }
            // Tr gets true only for the exact value "en"; any other stored language yields the
            // other mode.
            CompositionLocalProvider(LocalTr provides Tr(lang == "en")) {
            RetreatAlarmClockTheme(darkTheme = isNight) {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    AlarmsScreen(
                        modifier = Modifier.padding(innerPadding),
                        isNight = isNight,
                        onToggleNight = { isNight = it; AlarmStore.setNight(this, it) },
                        lang = lang,
                        onSetLang = { lang = it; AlarmStore.setLang(this, it) },
                    )
                }
            }
            }
        }
    }
}
