/*
 * Suspend action that animates the shared ScrollState 300 pixels back toward the top. The
 * reference must hold a state when this runs.
 */
package it.dortalin.miao

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference
import kotlin.ranges.coerceAtLeast

// scorrimento indietro di 300 pixel, fermandosi in cima
internal class ScorriIndietro(
    private val scorrimento: AtomicReference<ScrollState?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val stato = scorrimento.get()!!
        // For example, 900 gives 600, while 200 would give -100 and is raised to 0.
        val nuovo = (stato.value - 300).coerceAtLeast(0)
        stato.animateScrollTo(nuovo)
    }
}
