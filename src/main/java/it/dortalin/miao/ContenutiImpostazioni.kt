package it.dortalin.miao

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Held in a field, so the same lambda instance is reused on every composition.
 */
object ContenutiImpostazioni {
  // Contenuto del gruppo dei permessi nelle impostazioni.
  @JvmField
  val contenutopermessi: @Composable ColumnScope.() -> Unit = {
    sezionepermessifnz()
  }
}
