/*
 * Shares one Tr instance with composables through a static composition local.
 */
package app.elnelin.retreatalarm

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Tr(false) is used where no provider is present; changing a provided value recomposes everything
 * under that provider.
 */
val LocalTr = staticCompositionLocalOf { Tr(false) }
