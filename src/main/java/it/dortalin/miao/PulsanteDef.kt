package it.dortalin.miao

/** Definizione di un pulsante: testo, ruolo e azione al tocco. **/
data class PulsanteDef(
    var testo: String,
    var ruolo: RuoloPulsante,
    var azione: () -> Unit
)
