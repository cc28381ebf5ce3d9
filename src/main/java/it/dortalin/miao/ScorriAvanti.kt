/*
 * Suspend action that animates the shared ScrollState 300 pixels further on. The reference must
 * already hold a state, or the !! throws.
 */
package it.dortalin.miao

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

// scorrimento avanti di 300 pixel
internal class ScorriAvanti(
    private val scorrimento: AtomicReference<ScrollState?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val stato = scorrimento.get()!!
        // There is no clamp here. From 900, the target is 1200.
        val nuovo = stato.value + 300
        stato.animateScrollTo(nuovo)
    }
}
