package it.dortalin.miao

// Segnali del corpo della gatta, derivati dal video. I segnali non calcolati
// restano ai valori di default.
data class SegnaliCorpo(
    var vistoviso: Boolean = false,
    var confidenza: Float = 0f,
    var aperturaocchi: Float = 0f,
    var aperturaocchisx: Float = 0f,
    var aperturaocchidx: Float = 0f,
    var orecchiealtezza: Float = 0f,
    var orientamento: Float = 0f,
    var imbardata: Float = 0f,
    // Bounding box, 4 valori.
    var bbox: FloatArray = FloatArray(4),
    // Punti del corpo, 96 valori.
    var punti: FloatArray = FloatArray(96),
)
