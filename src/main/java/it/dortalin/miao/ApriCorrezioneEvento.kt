/*
 * Stores this event's id in the shared state, which opens the screen's correction dialog.
 */
package it.dortalin.miao

import androidx.compose.runtime.MutableState

internal class ApriCorrezioneEvento(
    private val e: Evento,
    private val eventodacorreggere: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        eventodacorreggere.value = e.id
    }
}
