package it.dortalin.miao

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors

object GestoreLog {
                           var glocontesto:Context?=null
                           var gloattivo=false          // mode switch (Cfg)
                           var glovoci=ArrayList<JSONObject>()
                           /**
                            * One thread runs every write in submission order, so entries and file
                            * rewrites never interleave.
                            */
                           var gloesecutore=Executors.newSingleThreadExecutor() // asincrono: scritture in coda
                           /**
                            * Cap on in-memory entries; the file is rewritten with at most this
                            * many.
                            */
                           var glomassimo=500     // righe prima della rotazione
                           var glonomefile="log_nasosanmiao.json"

    // Applies the stored mode and loads what accumulated last time.
                           fun inizializzalogfnz(contesto:Context){
        // Application context, so a held Activity is never kept alive by this object.
        glocontesto=contesto.applicationContext
        gloattivo=Cfg.leggibooleanofnz("log_mode",false)
        // With logging off, old entries stay on disk but are not loaded.
        if(gloattivo)caricadafilefnz()
    }

                           fun filelogfnz():File?{
        val contesto=glocontesto?:return null
        val cartella=File(contesto.filesDir,"log")
        if(!cartella.exists())cartella.mkdirs()
        return File(cartella,glonomefile)
    }

    // True if a non-empty log file exists on disk.
                           fun esistefilelogfnz():Boolean{val file=filelogfnz();return file!=null&&file.exists()&&file.length()>0}

                           fun impostaattivofnz(attivo:Boolean){
        // Turned on at run time, the stored entries are loaded first, so the first write keeps them.
        if(attivo&&!gloattivo)caricadafilefnz()
        gloattivo=attivo
        Cfg.scrivibooleanofnz("log_mode",attivo)
        if(attivo)scrivilogfnz("INFO","GestoreLog","attivazione","ok","")
    }

    fun caricadafilefnz(){
        try{
            val file=filelogfnz()?:return
            if(file.exists()){
                val radice=JSONArray(file.readText(Charsets.UTF_8))
                // The list is replaced under its lock, so a concurrent write never sees a
                // half-filled list.
                synchronized(glovoci){glovoci.clear();for(i in 0 until radice.length())glovoci.add(radice.getJSONObject(i))}
            }
        }catch(e:Exception){synchronized(glovoci){glovoci.clear()}}
    }

    fun scrivilogfnz(livello:String,procedura:String,azione:String,esito:String,dettaglio:String){
        // Returns before formatting anything, so disabled logging costs almost nothing.
        if(!gloattivo)return
        // Local time with numeric offset, e.g. 2024-01-01T10:00:00.000+0100; a new formatter each
        // call because SimpleDateFormat is not thread-safe.
        val ora=SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",Locale.US).apply{timeZone=TimeZone.getDefault()}.format(Date())
        val voce=JSONObject().apply{put("data_ora",ora);put("livello",livello);put("procedura",procedura);put("azione",azione);put("esito",esito);put("dettaglio",dettaglio)}
        try{
            gloesecutore.execute{
                // Add, trim and save under one lock, so the file always matches a capped list.
                try{synchronized(glovoci){glovoci.add(voce);ruotafnz();scrivisudiscofnz()}}
                catch(e:Exception){}
            }
        }catch(e:Exception){} // executor in shutdown: never crash the caller
    }

    // Logger safety: when it overflows, drop the oldest entry that is not ERRORE/WARN;
    // if there is none, the oldest entry overall.
    fun ruotafnz(){
        // With 501 entries, the first non-ERRORE/WARN entry is removed; entries without a level
        // count as INFO.
        while(glovoci.size>glomassimo){
            var corpo=-1
            for(i in glovoci.indices){val livello=glovoci[i].optString("livello","INFO");if(livello=="ERRORE"||livello=="WARN")continue;corpo=i;break}
            glovoci.removeAt(if(corpo>=0)corpo else 0)
        }
    }

    @Throws(IOException::class)
    fun scrivisudiscofnz(){
        val file=filelogfnz()?:return
        val radice=JSONArray(); for(v in glovoci)radice.put(v)
        // Written to a temporary file first, so a crash mid-write cannot truncate the existing
        // log.
        val temporaneo=File(file.parentFile,"$glonomefile.tmp")
        temporaneo.writeText(radice.toString(),Charsets.UTF_8)
        if(file.exists())file.delete(); temporaneo.renameTo(file)
    }

    // Elimina il file log (svuota anche la memoria in attesa di nuova scrittura).
                           fun eliminafilelogfnz(){
        try{
            // Memory is cleared too, otherwise the next write would restore the old entries to
            // disk.
            synchronized(glovoci){glovoci.clear()}
            val file=filelogfnz()
            if(file!=null&&file.exists())file.delete()
        }catch(e:Exception){}
    }
}
