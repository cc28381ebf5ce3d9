/*
 * Pointer-input handler, run as a suspend function over AwaitPointerEventScope, that turns a press
 * held for five seconds into a logging toggle. It reports the result through GestoreLog and the
 * three states passed in.
 */
package it.dortalin.miao

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal class PressioneLungaLog(
    attivo: MutableState<Boolean>,
    ferma: MutableState<Boolean>,
    mostramodale: MutableState<Boolean>
) : (suspend (AwaitPointerEventScope) -> Unit) by (run<suspend AwaitPointerEventScope.() -> Unit> { {
    awaitFirstDown(requireUnconsumed = false)
    val su = withTimeoutOrNull(5_000L) { waitForUpOrCancellation() }
    // nessun rilascio entro 5 secondi: pressione prolungata
    if (su == null) {
        // Logging is already on and a log file exists, so the modal is shown instead of switching
        // off, with ferma cleared first.
        if (!attivo.value) {
            GestoreLog.impostaattivofnz(true)
            attivo.value = true
        } else if (!GestoreLog.esistefilelogfnz()) {
            GestoreLog.impostaattivofnz(false)
            attivo.value = false
        } else {
            ferma.value = false
            mostramodale.value = true
        }
        // Reads events until the finger lifts, so the handler ends only after the long press is
        // over.
        waitForUpOrCancellation()
    }
} })
