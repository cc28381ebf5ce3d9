package it.dortalin.miao

/** Un capitolo del manuale utente. */
data class VoceManuale(
    var titolo: String = "",
    var testo: String = ""
)
