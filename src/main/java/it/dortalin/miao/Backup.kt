package it.dortalin.miao

// NASO SAN MIAO — esportazione/importazione del backup completo
// (archivio + impostazioni) in un unico file,
// scambiato attraverso il "foglio di condivisione" del telefono.
object Backup {
    var gloschema: Int = 2
    var glonomefile: String = "nasosanmiao_backup.json"

    /** Esporta archivio + impostazioni aprendo il selettore di condivisione. */
    fun esportafnz(contesto: android.content.Context): Boolean {
        return try {
            val radice = org.json.JSONObject()
            radice.put("schema", gloschema)
            radice.put("creato", java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.US).format(java.util.Date()))
            radice.put("cfg", Cfg.esportafnz())
            radice.put("archivio", Archivio.esportajsonfnz())
            val cartella = java.io.File(contesto.cacheDir, "backup")
            if (!cartella.exists()) cartella.mkdirs()
            val file = java.io.File(cartella, glonomefile)
            // Written to the cache folder, which the FileProvider must expose under the
            // "<package>.fileprovider" authority.
            file.writeText(radice.toString(2), Charsets.UTF_8)
            val uri = androidx.core.content.FileProvider.getUriForFile(
                contesto, contesto.packageName + ".fileprovider", file)
            val invio = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(android.content.Intent.EXTRA_STREAM, uri)
                // The read grant lets the receiving app open the content URI without file
                // permissions.
                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            contesto.startActivity(android.content.Intent.createChooser(invio, "Salva il backup")
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: Exception) {
            GestoreLog.scrivilogfnz("ERRORE", "Backup", "esportafnz", "errore", e.javaClass.simpleName)
            false
        }
    }

    /** Importa un backup (sostituzione completa). */
    fun importafnz(contesto: android.content.Context, uri: android.net.Uri): Boolean {
        return try {
            val flusso = contesto.contentResolver.openInputStream(uri) ?: return false
            val testo = flusso.use { it.readBytes().toString(Charsets.UTF_8) }
            val radice = org.json.JSONObject(testo)
            // A missing archive or schema rejects the file before anything is replaced; the schema
            // value itself is not compared.
            if (!radice.has("archivio") || !radice.has("schema")) return false
            // Settings are optional; an archive-only backup still imports, leaving the current
            // settings. A malformed settings section is rejected here, before the archive changes.
            val cfg = if (radice.has("cfg")) radice.getJSONObject("cfg") else null
            Archivio.importajsonfnz(radice.getJSONObject("archivio"))
            if (cfg != null) Cfg.importafnz(cfg)
            // The imported archive becomes durable only through this save; it does nothing if
            // Archivio has no context yet.
            Archivio.salvafnz()
            true
        } catch (e: Exception) {
            GestoreLog.scrivilogfnz("ERRORE", "Backup", "importafnz", "errore", e.javaClass.simpleName)
            false
        }
    }
}
