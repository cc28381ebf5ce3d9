package it.dortalin.miao

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.io.FileOutputStream

// La foto del gatto: si scala al lato massimo e si salva in JPEG nei file
// privati dell'app; glofoto tiene la versione caricata per la UI.
object FotoGatto {
                           /**
                            * Compose state, so screens reading it recompose when a photo is saved,
                            * loaded or removed; null means no photo.
                            */
                           var glofoto by mutableStateOf<ImageBitmap?>(null)

    /**
     * Longest side after scaling, aspect ratio kept: a 4000x3000 image becomes 512x384.
     */
    var glolato=512   // lato massimo in pixel della foto salvata

                           /**
                            * Creates the media folder on demand, so callers can write the returned
                            * file directly.
                            */
                           fun filefotofnz(contesto:Context):File{
        val cartella=File(contesto.filesDir,"media")
        if(!cartella.exists())cartella.mkdirs()
        return File(cartella,"gatto.jpg")
    }

    // Se c'è già una foto salvata viene caricata in glofoto; altrimenti glofoto
    // torna null.
                           fun caricafnz(contesto:Context){
        try{
            val file=filefotofnz(contesto)
            glofoto=if(file.exists())BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap()
            else null
        }catch(e:Exception){GestoreLog.scrivilogfnz("ERRORE","FotoGatto","caricafnz","errore",e.javaClass.simpleName)}
    }

    // Da un Uri: decodifica scalando già in lettura, salva contratta, cambia
    // la foto all'istante.
                           fun salvadauri(contesto:Context,uri:Uri):Boolean=try{
        val bmp=if(Build.VERSION.SDK_INT>=28){
            val sorgente=ImageDecoder.createSource(contesto.contentResolver,uri)
            ImageDecoder.decodeBitmap(sorgente){decodificatore,info,_->
                val maggiore=maxOf(info.size.width,info.size.height)
                // Only shrinks: an image already within glolato keeps its size.
                if(maggiore>glolato){
                    val s=glolato.toFloat()/maggiore
                    decodificatore.setTargetSize((info.size.width*s).toInt(),(info.size.height*s).toInt())
                }
                // Software allocation keeps the bitmap's pixels readable by compress below.
                decodificatore.allocator=ImageDecoder.ALLOCATOR_SOFTWARE
            }
        }else{
            // Without ImageDecoder: the size first, then the largest halving that stays at or
            // above glolato; salvadabitmap scales the rest by its rule and saves (false on a null
            // decode).
            val limiti=BitmapFactory.Options().apply{inJustDecodeBounds=true}
            contesto.contentResolver.openInputStream(uri)?.use{BitmapFactory.decodeStream(it,null,limiti)}
            var campione=1
            while(maxOf(limiti.outWidth,limiti.outHeight)/(campione*2)>=glolato)campione*=2
            return salvadabitmap(contesto,contesto.contentResolver.openInputStream(uri)?.use{flusso->
                BitmapFactory.decodeStream(flusso,null,BitmapFactory.Options().apply{inSampleSize=campione})
            })
        }
        // A null decode (unreadable Uri or stream) saves nothing and leaves the current photo
        // unchanged.
        if(bmp==null)false
        else{
            FileOutputStream(filefotofnz(contesto)).use{uscita->
                bmp.compress(Bitmap.CompressFormat.JPEG,88,uscita)
            }
            // glofoto changes only after the file is written, so a failed write leaves the old
            // photo on screen.
            glofoto=bmp.asImageBitmap()
            true
        }
    }catch(e:Exception){GestoreLog.scrivilogfnz("ERRORE","FotoGatto","salvadauri","errore",e.javaClass.simpleName);false}

    // Dato un bitmap già pronto: salva contratto, cambia la foto all'istante.
                           fun salvadabitmap(contesto:Context,bitmap:Bitmap?):Boolean{
        if(bitmap==null)return false
        return try{
            var bmp=bitmap
            val maggiore=maxOf(bmp.width,bmp.height)
            // Same scaling rule as salvadauri; the caller's bitmap is left untouched when a scaled
            // copy is made.
            if(maggiore>glolato){
                val s=glolato.toFloat()/maggiore
                bmp=Bitmap.createScaledBitmap(bmp,(bmp.width*s).toInt(),(bmp.height*s).toInt(),true)
            }
            FileOutputStream(filefotofnz(contesto)).use{uscita->
                bmp.compress(Bitmap.CompressFormat.JPEG,88,uscita)
            }
            glofoto=bmp.asImageBitmap()
            true
        }catch(e:Exception){GestoreLog.scrivilogfnz("ERRORE","FotoGatto","salvadabitmap","errore",e.javaClass.simpleName);false}
    }

                           fun rimuovifnz(contesto:Context){
        try{val file=filefotofnz(contesto);if(file.exists())file.delete()}catch(e:Exception){}
        // Cleared even if deletion throws, so the UI stops showing the photo anyway.
        glofoto=null
    }
}
