/*
 * Defines fixed text items for a lazy list: section titles and empty-state messages for waiting
 * groups and recent events, each run inside a LazyItemScope. All colours are read from Colori when
 * composed, so changing those values restyles these texts.
 */
package it.dortalin.miao

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ContenutiArchivio {
  @JvmField
  val titologruppi: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "Gruppi in attesa di un significato",
      color = Colori.accento,
      fontSize = 18.sp
    )
  }

  @JvmField
  val nessungruppo: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "Nessun gruppo in attesa. I suoni simili compariranno qui.",
      color = Colori.nota,
      fontSize = 13.sp
    )
  }

  /**
   * Unlike the groups title, this adds 8dp of top padding.
   */
  @JvmField
  val titoloeventi: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "Ultimi eventi",
      modifier = Modifier.padding(top = 8.dp),
      color = Colori.accento,
      fontSize = 18.sp
    )
  }

  /**
   * Shares the smaller secondary-text style with nessungruppo.
   */
  @JvmField
  val nessunevento: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Nessun evento salvato.", color = Colori.nota, fontSize = 13.sp)
  }
}
