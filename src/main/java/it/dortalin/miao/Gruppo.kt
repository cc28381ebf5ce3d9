package it.dortalin.miao

/**
 * Un GRUPPO: un ciccione vettoriale nello spazio. Si crea quando gli eventi gravitano
 * attorno a un centro comune, senza che li decida nessuno.
 */
data class Gruppo(
    var id: Int = 0,
    var centro: FloatArray = FloatArray(Sintesi.glodimensioni), // centro del ciccione sulla lavagna
    var n: Int = 0,                                              // quanti eventi ci sono dentro
    var etichetta: String? = null                                // nome umano
)
