/*
 * Shows the back camera's preview in a Compose layout and hands each frame to AnalisiVideo. The
 * composable sets AnalisiVideo.gloattiva while it is in the composition. The AndroidView factory
 * requests the camera provider and, once it is ready on the main thread, binds a preview and an
 * analyzer to the current lifecycle. On disposal the camera is unbound, the analysis thread shut
 * down and AnalisiVideo reset.
 */
package it.dortalin.miao

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors

@Composable
fun cameravistafnz(modificatore: Modifier) {
    val contesto = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Stays null until the provider listener runs, so disposal before then unbinds nothing.
    var fornitore: ProcessCameraProvider? = null
    // One thread, kept across recompositions, so frames are analysed one at a time and in order.
    val esecutore = remember { Executors.newSingleThreadExecutor() }

    DisposableEffect(Unit) {
        AnalisiVideo.gloattiva = true
        onDispose {
            AnalisiVideo.gloattiva = false
            try { fornitore?.unbindAll() } catch (_: Exception) {}
            esecutore.shutdown()
            AnalisiVideo.azzerafnz()
        }
    }

    AndroidView(
        factory = { c ->
            val previewView = PreviewView(c)
            val futuro = ProcessCameraProvider.getInstance(c)
            futuro.addListener({
                try {
                    fornitore = futuro.get()

                    val preview = Preview.Builder().build()
                    preview.setSurfaceProvider(previewView.surfaceProvider)

                    // KEEP_ONLY_LATEST drops frames that arrive while analysis is busy instead of
                    // queueing them.
                    val analyzer = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()

                    analyzer.setAnalyzer(esecutore) { immagine ->
                        AnalisiVideo.analizzaframefnz(immagine)
                        AnalisiVideo.analizzariconoscimentofnz(immagine)
                        // Closing the image lets the camera deliver the next frame.
                        immagine.close()
                    }

                    fornitore?.unbindAll()
                    fornitore?.bindToLifecycle(
                        lifecycleOwner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        preview,
                        analyzer
                    )
                } catch (e: Exception) {
                    GestoreLog.scrivilogfnz("ERRORE", "cameravistafnz", "bind",
                        "errore", e.javaClass.simpleName)
                }
            }, ContextCompat.getMainExecutor(c))
            previewView
        },
        modifier = modificatore
    )
}
