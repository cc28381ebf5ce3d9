package it.dortalin.miao

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlin.math.sqrt

// Servizio di ascolto in primo piano (foreground). Tiene il microfono aperto e
// segmenta gli eventi sonori. Con lo schermo spento mette in pausa il
// microfono, a meno che l'opzione "ascolto a schermo spento" sia attiva.
class ServizioAscolto : Service() {

    companion object {
        // Stato condiviso, osservabile da Compose.
        var glostato by mutableStateOf(false)

        // Accende la sessione: parte il servizio in primo piano.
        fun avviafnz(contesto: Context) {
            val intento = Intent(contesto, ServizioAscolto::class.java)
            ContextCompat.startForegroundService(contesto, intento)
        }

        // Spegne la sessione: ferma il microfono e il servizio.
        fun fermafnz(contesto: Context) {
            contesto.stopService(Intent(contesto, ServizioAscolto::class.java))
        }
    }

    var glocanale = "ascolto"
    @Volatile var glorichiestastop = false
    var glothread: Thread? = null
    // Vero quando lo schermo e' spento. Usato per mettere in pausa il
    // microfono a meno che l'ascolto a schermo spento sia attivo.
    @Volatile var gloschermospento = false
    var gloricevitoreregistrato = false

    override fun onBind(intento: Intent?): IBinder? = null

    override fun onStartCommand(intento: Intent?, flags: Int, startId: Int): Int {
        creacanalefnz()
        val notifica = costruiscinotificafnz()
        // Su Android 10+ il tipo microfono va passato a startForeground.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The microphone type requires the matching foregroundServiceType to be declared
                // in the manifest. Id 1 must stay non-zero.
                startForeground(1, notifica, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                startForeground(1, notifica)
            }
        } catch (dippe: Exception) {
            // Se l'avvio in primo piano fallisce: registra l'errore e fermati.
            GestoreLog.scrivilogfnz(
                "ERRORE", "ServizioAscolto", "startForeground",
                "errore", dippe.javaClass.simpleName
            )
            // START_NOT_STICKY keeps the system from recreating the service after this failure.
            stopSelf()
            return START_NOT_STICKY
        }

        // Senza permesso microfono non si apre l'AudioRecord: segnala ed esci.
        val permesso = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        )
        if (permesso != PackageManager.PERMISSION_GRANTED) {
            GestoreLog.scrivilogfnz("WARN", "ServizioAscolto", "avvio", "permesso microfono mancante", "")
            stopSelf()
            return START_NOT_STICKY
        }

        glostato = true
        // The flag is cleared before the thread starts. Otherwise a stop left over from onDestroy
        // would make a fresh loop exit at once.
        glorichiestastop = false

        // Ascolta spegnimento e accensione dello schermo.
        if (!gloricevitoreregistrato) {
            val filtro = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
            }
            registerReceiver(gloricevitore, filtro)
            gloricevitoreregistrato = true
        }

        // A repeated start command never spawns a second capture thread while the first is still
        // alive.
        if (glothread == null || glothread?.isAlive != true) {
            glothread = Thread { cicloascoltofnz() }.also { it.start() }
        }
        return START_NOT_STICKY
    }

    fun creacanalefnz() {
        val gestore = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel with an existing id only updates it, so calling this on every start
        // command is harmless.
        val canale = NotificationChannel(glocanale, "Ascolto", NotificationManager.IMPORTANCE_LOW)
        gestore.createNotificationChannel(canale)
    }

    fun costruiscinotificafnz(): Notification {
        val apri = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, glocanale)
            .setContentTitle("DortaLinMiao")
            .setContentText("In ascolto")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentIntent(apri)
            .setOngoing(true)
            .build()
    }

    // Cattura il microfono in continuo, segmenta gli eventi col gate adattivo e
    // passa ogni evento all'analisi. Se e' richiesto uno stop, esce.
    fun cicloascoltofnz() {
        val fonte = MediaRecorder.AudioSource.MIC
        val frequenza = AnalisiAudio.glofrequenza
        val formato = AudioFormat.ENCODING_PCM_16BIT
        val confcanale = AudioFormat.CHANNEL_IN_MONO

        var registratore: AudioRecord? = null
        try {
            val minimo = AudioRecord.getMinBufferSize(frequenza, confcanale, formato)
            // 6400 bytes is 3200 16-bit samples, about 200 ms at 16 kHz, twice the 1600-sample
            // frame read per loop.
            val lettura = maxOf(minimo, 6400)
            registratore = AudioRecord(fonte, frequenza, confcanale, formato, lettura)
            if (registratore.state != AudioRecord.STATE_INITIALIZED) {
                GestoreLog.scrivilogfnz("ERRORE", "ServizioAscolto", "AudioRecord", "non inizializzato", "")
                return
            }

            registratore.startRecording()

            // Frame da 100 ms.
            val buffer = ShortArray(1600)
            val framecorrenti = mutableListOf<ShortArray>()
            var soglia = 0.01f
            var indiceSilenziosi = 0
            var insessione = false
            var ultimoevento = 0L
            var microfonoInPausa = false

            while (!glorichiestastop) {
                // Ascolto a schermo spento: se lo schermo e' spento e l'opzione
                // non e' attiva, metti in pausa il microfono. Appena torna
                // acceso lo riprendi; nel frattempo dorme 500 ms per giro.
                val procedi = !gloschermospento ||
                    Cfg.leggibooleanofnz("ascoltoschermospento", false)
                if (!procedi) {
                    // The recorder stops once when pausing, and any event in progress is discarded
                    // rather than analysed.
                    if (!microfonoInPausa) {
                        registratore.stop()
                        framecorrenti.clear()
                        insessione = false
                        microfonoInPausa = true
                    }
                    // While paused the loop polls every 500 ms. This delays both resume and
                    // reaction to a stop request.
                    Thread.sleep(500)
                    continue
                }
                if (microfonoInPausa) {
                    registratore.startRecording()
                    microfonoInPausa = false
                }

                val letti = registratore.read(buffer, 0, buffer.size)
                // A zero or negative return (an error code) is skipped, which also avoids dividing
                // by zero in the rms.
                if (letti <= 0) continue

                var somma = 0.0
                for (i in 0 until letti) {
                    val v = buffer[i] / 32768.0
                    somma += v * v
                }
                // Samples are scaled to [-1, 1), so rms is in 0..1. A full-scale square wave gives
                // about 1.0.
                val rms = sqrt(somma / letti).toFloat()

                // Sensibilita' (regolabile in impostazioni, 1-10): piu' alta =
                // recettiva, cattura anche suoni leggeri; piu' bassa = solo i
                // forti. Quando non e' in corso un evento aggiorna il rumore di
                // fondo e la soglia scala con quel rumore via questo moltiplicatore.
                val sens = Cfg.leggiinterofnz("sensibilita", 5).coerceIn(1, 10)
                // Sensitivity 1 gives 3.75, 5 gives 2.75 and 10 gives 1.5 times the background.
                // The 0.012 floor below still applies when the background is very quiet.
                val moltiplicatore = 4f - sens * 0.25f
                val sogliarumore = maxOf(0.012f, soglia * moltiplicatore)

                // Durata massima dell'evento in secondi (10 frame al secondo).
                // L'evento si chiude dopo 4 frame di silenzio consecutivi.
                val durata = Cfg.leggiinterofnz("durata", 4).coerceIn(2, 8)

                if (!insessione) {
                    // The background estimate only updates outside an event, so the event's own
                    // loudness never raises the threshold. With 0.05 weight, one frame moves it 5%
                    // toward the current rms.
                    soglia = 0.95f * soglia + 0.05f * rms
                    // The 1000 ms gap after the last event's close blocks a new event from opening
                    // right away. Closing on a loud tail could otherwise restart capture on the
                    // same sound.
                    if (rms > sogliarumore && System.currentTimeMillis() - ultimoevento > 1000) {
                        insessione = true
                        framecorrenti.clear()
                        indiceSilenziosi = 0
                    }
                }

                if (insessione) {
                    // Each frame is copied because buffer is overwritten on the next read. A short
                    // read keeps only the samples actually read.
                    framecorrenti.add(buffer.copyOf(letti))
                    // The close threshold is 70% of the open threshold, a hysteresis that keeps a
                    // sound hovering near the threshold from ending the event on every dip.
                    if (rms < sogliarumore * 0.7f) indiceSilenziosi++ else indiceSilenziosi = 0
                    val maxpezzi = durata * 10
                    // With durata 4 an event holds at most 40 frames, about 4 s. It closes earlier
                    // after 4 quiet frames in a row, about 400 ms.
                    if (indiceSilenziosi >= 4 || framecorrenti.size >= maxpezzi) {
                        insessione = false
                        ultimoevento = System.currentTimeMillis()
                        elaboraeventofnz(framecorrenti)
                        framecorrenti.clear()
                    }
                }
            }
        } catch (dippe: Exception) {
            GestoreLog.scrivilogfnz(
                "ERRORE", "ServizioAscolto",
                "cicloascoltofnz", "errore", dippe.javaClass.simpleName
            )
        } finally {
            // stop can throw if recording never started or the recorder is not initialized.
            // release still runs.
            try { registratore?.stop() } catch (e: Exception) { }
            registratore?.release()
            // A loop that ends with no stop request has failed: the service stops, so the
            // listening state goes off with it.
            if (!glorichiestastop) stopSelf()
        }
    }

    // Unisce i frame dell'evento, ne estrae le caratteristiche e le registra.
    fun elaboraeventofnz(frame: List<ShortArray>) {
        // Events shorter than 3 frames, about 300 ms, are dropped.
        if (frame.size < 3) return
        val totale = frame.sumOf { it.size }
        val audio = ShortArray(totale)
        var posizione = 0
        for (pezzo in frame) {
            System.arraycopy(pezzo, 0, audio, posizione, pezzo.size)
            posizione += pezzo.size
        }
        val features = AnalisiAudio.caratteristichefnz(audio)
        // The 3000 ms window looks back from the close, so body signals cover the end of an event,
        // which can run longer than that.
        val corpo = AnalisiVideo.mediarecentefnz(3000L)
        Sintesi.registraeventofnz(features, corpo)
    }

    var gloricevitore: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contesto: Context?, intento: Intent?) {
            when (intento?.action) {
                Intent.ACTION_SCREEN_OFF -> gloschermospento = true
                Intent.ACTION_SCREEN_ON -> gloschermospento = false
            }
        }
    }

    override fun onDestroy() {
        // Only sets the flag, so the thread stops at its next loop check. An event in progress is
        // not analysed.
        glorichiestastop = true
        glostato = false
        if (gloricevitoreregistrato) {
            // Unregistering can throw if the receiver is not registered, and that is ignored here.
            try { unregisterReceiver(gloricevitore) } catch (e: Exception) { }
            gloricevitoreregistrato = false
        }
        super.onDestroy()
    }
}
