package it.dortalin.miao

/**
 * Ruolo di un pulsante.
 */
enum class RuoloPulsante {
    /**
     * Each button on a screen has one of these roles.
     */
    ANNULLA,
    DISTRUTTIVO,
    SECONDARIO,
    CONFERMA
}
