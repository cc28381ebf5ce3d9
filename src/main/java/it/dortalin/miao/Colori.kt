package it.dortalin.miao

import androidx.compose.ui.graphics.Color

// Colori dell'interfaccia.
object Colori {
    /**
     * Colours are ARGB: the first byte is alpha, so 0xFF means fully opaque. These are var, so any
     * code can reassign them at runtime.
     */
    var sfondo        = Color(0xFF1E1E26) // fondo schermata
    var pannello      = Color(0xFF2A2A36) // superfici
    var areascura     = Color(0xFF16161E) // aree scure
    var bordo         = Color(0xFF3A3A4A) // bordi
    var bordoinput    = Color(0xFF4A4A5A) // bordi dei campi
    var sfondoinput   = Color(0xFF2D2D37) // sfondo dei campi di testo
    var testo         = Color(0xFFC8C8D2) // testo
    var testoinput    = Color(0xFFB8DEFF) // testo nei campi
    var accento       = Color(0xFF64C8FF) // accento
    var nota          = Color(0xFF8CC8FF) // testo secondario
    var ok            = Color(0xFF64C864) // stati positivi
    var errore        = Color(0xFFE05555) // errori
    var warning       = Color(0xFFFFB432) // allerte
    var primario      = Color(0xFF149650)
    var neutro        = Color(0xFF4A4A6A)
    /**
     * An alpha of 0x00 makes this fully transparent.
     */
    var trasparente   = Color(0x00000000)
    /**
     * An alpha of 0xB3 is 179 of 255, about 70% opacity.
     */
    var velo          = Color(0xB3000000) // velo semitrasparente
}
