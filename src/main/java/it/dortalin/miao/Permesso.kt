/*
 * Mutable data holder in which every field has a default, so it can be built empty; only
 * permessosistema is nullable.
 */
package it.dortalin.miao

data class Permesso(
    var id: String = "",
    var etichetta: String = "",
    var nota: String = "",
    var necessario: Boolean = false,
    var tipo: String = "runtime",
    var permessosistema: String? = null
)
