/*
 * Removes a lifecycle observer from its activity when a DisposableEffect that returned this object
 * leaves composition.
 */
package app.elnelin.retreatalarm

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

internal class ObserverDisposer(
    private val activity: ComponentActivity,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = activity.lifecycle.removeObserver(observer)
}
