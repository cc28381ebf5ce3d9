package it.dortalin.miao

/**
 * Schermata -- quale pagina mostra l'UI.
 */
enum class Schermata {
    /**
     * Exactly one screen is active at a time.
     */
    PRINCIPALE,
    IMPOSTAZIONI,
    STORICO,
    ARCHIVIO,
    MANUALE,
    ARRUOLAMENTO
}
