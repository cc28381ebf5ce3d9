package it.dortalin.miao

// MIAO — StatoPermesso
// Enum a tre livelli che riassume lo stato di un permesso.
enum class StatoPermesso { VERDE, GIALLO, ROSSO }
