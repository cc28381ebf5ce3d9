/*
 * Runs as a WorkManager Worker that posts or removes one notification with id 2, depending on
 * Permessi.mancarossofnz. Before posting, it creates the channel "permessi" and a PendingIntent to
 * MainActivity carrying the boolean extra "apripermessi". Every path, including a caught
 * exception, ends in Result.success.
 */
package it.dortalin.miao

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Promemoria dei permessi mancanti: se manca qualche permesso mostra una notifica
 * che apre l'app sulla schermata dei permessi, altrimenti la rimuove.
 */
class PromemoriaPermessiWorker(
  contesto: Context,
  parametri: WorkerParameters
) : Worker(contesto, parametri) {
  // esegue il controllo permessi
  override fun doWork(): Result {
    try {
      val appContext = applicationContext
      val gestoreNotifiche = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // When nothing is missing, cancelling id 2 removes a reminder left by an earlier run.
      if (!Permessi.mancarossofnz(appContext)) {
        gestoreNotifiche.cancel(2)
        return Result.success()
      }

      // From Android 13 on, posting needs POST_NOTIFICATIONS granted; without it the run ends
      // quietly, still as success.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(appContext,
          Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        return Result.success()
      }

      // Recreating an existing channel with the same id does not duplicate it, so doing it on
      // every run is fine.
      val canale = NotificationChannel(
        "permessi",
        "Permessi",
        NotificationManager.IMPORTANCE_LOW
      )
      gestoreNotifiche.createNotificationChannel(canale)

      val intentApri = Intent(appContext, MainActivity::class.java)
      intentApri.putExtra("apripermessi", true)
      // FLAG_UPDATE_CURRENT refreshes the extra on a PendingIntent already held under request code
      // 2; Android 12 and later require a mutability flag.
      val flag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      val pendingApri = PendingIntent.getActivity(appContext, 2, intentApri, flag)

      val notifica = NotificationCompat.Builder(appContext, "permessi")
        .setContentTitle("DortaLinMiao")
        .setContentText("Manca qualche permesso: tocca per sistemare.")
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentIntent(pendingApri)
        .setAutoCancel(true)
        .build()

      gestoreNotifiche.notify(2, notifica)
    } catch (e: Exception) {
      // Only the exception class name is logged.
      GestoreLog.scrivilogfnz(
        "ERRORE",
        "PromemoriaPermessiWorker",
        "doWork",
        "errore",
        e.javaClass.simpleName
      )
    }

    return Result.success()
  }
}
