package it.dortalin.miao

// MIAO — Stima
// Snapshot della valutazione del modello relazionale corrente.
data class Stima(
    var punteggi: Map<String,Float> = emptyMap(),
    var stato: String = "",
    var conf: Float = 0f,
    var ts: Long = 0L,
    var idevento: Long = 0L
)
// punteggi = probabilità per stato
// stato = stato con probabilità più alta
// conf = stessa probabilità di "stato", in [0,1]
// ts = timestamp della stima
// idevento = evento associato alla stima (0 se non associata a un evento salvato)
