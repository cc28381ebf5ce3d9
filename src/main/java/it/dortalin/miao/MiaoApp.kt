package it.dortalin.miao

import android.app.Application
import androidx.work.Configuration

class MiaoApp : Application(), Configuration.Provider {
  // WorkManager si inizializza alla prima richiesta, con questa configurazione
  override val workManagerConfiguration: Configuration
    get() = Configuration.Builder().build()

  // inizializza configurazione, versione, log, archivio e promemoria permessi
  override fun onCreate() {
    super.onCreate()
    // Configuration is loaded first, before the other initialisers run.
    Cfg.inizializzafnz(this)
    Versione.caricaversionefnz(this)
    GestoreLog.inizializzalogfnz(this)
    Archivio.caricafnz(this)
    Permessi.pianificapromemoriafnz(this)
    // il riconoscimento si inizializza in un thread a parte
    Thread { Riconoscimento.inizializzafnz(applicationContext) }.start()
    GestoreLog.scrivilogfnz(
      "INFO",
      "MiaoApp",
      "onCreate",
      "ok",
      "avvio v${Versione.gloversione}"
    )
  }
}
