package it.dortalin.miao

/**
 * Fields are var, so a shared instance can be changed in place.
 */
data class RispostaStima(
    var punteggi: Map<String, Float> = emptyMap(),   // per-etichetta, normalizzati a somma 1
    var risposta: String = "",
    var conf: Float = 0f,
    var ts: Long = 0L,
    var slowblink: Boolean = false                    // lampeggio lento rilevato nella finestra
)
