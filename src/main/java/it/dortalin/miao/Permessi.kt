package it.dortalin.miao

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

// Checklist dei permessi: stato di ogni voce, letto dal sistema a ogni chiamata, e
// scorciatoie verso le pagine di sistema dove si concedono.
object Permessi {
    // Letto dalle composable per ricomporsi; ++ dopo ogni cambio possibile fuori dall'app.
    var glotick by mutableIntStateOf(0)
    // La voce manuale ha aperto la pagina di sistema: al ritorno (onResume) si chiede conferma.
    var gloinattesaconferma = false
    /**
     * Unlike gloinattesaconferma, this is Compose state, so changing it triggers recomposition.
     */
    var glomostraconferma by mutableStateOf(false)

    // Pagine dei produttori dove si abilita l'avvio automatico (pacchetto, attivita').
    var glopagineavvio: List<Pair<String, String>> = listOf(
        "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
        "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
    )

    /**
     * Builds a new list on every call. The order here is the display order and the order the
     * checks run in. Only the microphone entry is marked necessario.
     */
    fun elencofnz(): List<Permesso> {
        val voci = arrayListOf(
            Permesso("microfono", "Microfono", "Serve per ascoltare il gatto.", true, "runtime", Manifest.permission.RECORD_AUDIO),
            Permesso("camera", "Fotocamera", "Serve per guardare il gatto e leggerne il muso.", false, "runtime", Manifest.permission.CAMERA)
        )
        // Prima di Android 13 le notifiche non chiedono permesso.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 on, notifications need a runtime grant, so only then does the entry
            // take part in the checks.
            voci.add(Permesso("notifiche", "Notifiche", "Servono al promemoria dei permessi mancanti.", false, "runtime", Manifest.permission.POST_NOTIFICATIONS))
        }
        // Has no system permission name. For type "batteria", statofnz asks PowerManager instead.
        voci.add(Permesso("batteria", "Ottimizzazione batteria", "Escludi l'app, cosi' il sistema non interrompe l'ascolto.", false, "batteria"))
        // Type "manuale" has no system check, so its state comes only from the stored user
        // confirmation.
        voci.add(Permesso("avvioautomatico", "Avvio automatico", "Permetti all'app di ripartire da sola.", false, "manuale"))
        return voci
    }

    /**
     * Any tipo other than "runtime" or "batteria" falls to the last branch. That branch can only
     * give VERDE or GIALLO.
     */
    fun statofnz(ctx: Context, voce: Permesso): StatoPermesso = when (voce.tipo) {
        "runtime" -> if (ContextCompat.checkSelfPermission(ctx, voce.permessosistema ?: "") ==
            PackageManager.PERMISSION_GRANTED) StatoPermesso.VERDE else StatoPermesso.ROSSO
        "batteria" -> if ((ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .isIgnoringBatteryOptimizations(ctx.packageName)) StatoPermesso.VERDE else StatoPermesso.ROSSO
        // "manuale": il sistema non lo dice, vale la conferma dell'utente.
        else -> if (Cfg.leggibooleanofnz("avvioautomaticook", false)) StatoPermesso.VERDE else StatoPermesso.GIALLO
    }

    fun coloreStatofnz(stato: StatoPermesso): Color = when (stato) {
        StatoPermesso.VERDE -> Colori.ok
        StatoPermesso.GIALLO -> Colori.warning
        StatoPermesso.ROSSO -> Colori.errore
    }

    /**
     * A GIALLO entry would count as missing here, but the manual entry is not marked necessario.
     */
    fun mancanecessariofnz(ctx: Context): Boolean =
        elencofnz().any { it.necessario && statofnz(ctx, it) != StatoPermesso.VERDE }

    /**
     * Ignores GIALLO, so an unconfirmed autostart on its own is not reported.
     */
    fun mancarossofnz(ctx: Context): Boolean = elencofnz().any { statofnz(ctx, it) == StatoPermesso.ROSSO }

    /**
     * Needs every entry VERDE, including the manual entry, which only the user's confirmation
     * turns green.
     */
    fun tuttoverdefnz(ctx: Context): Boolean = elencofnz().all { statofnz(ctx, it) == StatoPermesso.VERDE }

    /**
     * Also the fallback when no autostart page resolves on the device.
     */
    fun apriimpostazioniappfnz(ctx: Context) {
        aprifnz(ctx, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null)))
    }

    fun apribatteriafnz(ctx: Context) {
        // The result is not awaited. statofnz reads the new state the next time it is called.
        aprifnz(ctx, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.fromParts("package", ctx.packageName, null)))
    }

    // La prima pagina di avvio automatico presente sul telefono, altrimenti i dettagli dell'app.
    fun apriavvioautomaticofnz(ctx: Context) {
        // List order sets priority: the first page that resolves is opened and the rest are
        // skipped.
        for ((pacchetto, attivita) in glopagineavvio) {
            val intento = Intent().setComponent(ComponentName(pacchetto, attivita))
            // Resolving first avoids starting a component that is not present on this device.
            if (ctx.packageManager.resolveActivity(intento, 0) != null) {
                aprifnz(ctx, intento)
                return
            }
        }
        // Reached only when no page in glopagineavvio resolved, including when the list is empty.
        apriimpostazioniappfnz(ctx)
    }

    // NEW_TASK: funziona anche da un contesto che non e' un'Activity; una pagina mancante si registra.
    fun aprifnz(ctx: Context, intento: Intent) {
        try {
            // addFlags changes the passed Intent itself, so the caller's intent keeps NEW_TASK.
            ctx.startActivity(intento.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            // Only the exception class name is logged, not its message.
            GestoreLog.scrivilogfnz("ERRORE", "Permessi", "aprifnz", "errore", e.javaClass.simpleName)
        }
    }

    // Promemoria periodico; KEEP lascia quello gia' pianificato.
    fun pianificapromemoriafnz(ctx: Context) {
        try {
            // Twelve hours is well above WorkManager's 15-minute minimum period.
            val richiesta = PeriodicWorkRequestBuilder<PromemoriaPermessiWorker>(12, TimeUnit.HOURS).build()
            // Together, the unique name and KEEP mean repeated calls do not restart the 12-hour
            // schedule.
            WorkManager.getInstance(ctx)
                .enqueueUniquePeriodicWork("promemoriapermessi", ExistingPeriodicWorkPolicy.KEEP, richiesta)
        } catch (e: Exception) {
            GestoreLog.scrivilogfnz("ERRORE", "Permessi", "pianificapromemoriafnz", "errore", e.javaClass.simpleName)
        }
    }
}
