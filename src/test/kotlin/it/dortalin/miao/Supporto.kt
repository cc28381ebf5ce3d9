package it.dortalin.miao

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

// The app's objects outlive one test in Robolectric's class loader: each test starts from empty.
fun azzeraappfnz() {
    Archivio.gloeventi = emptyList()
    Archivio.glogruppi = emptyList()
    Sintesi.glostimacorrente = null
    Sintesi.gloultimosalvataggiovideo = 0L
    Risposta.glocorrente = null
    Risposta.glovettorecorrente = null
    AnalisiVideo.azzerafnz()
    AnalisiVideo.gloultimotempo = 0L
    Permessi.gloinattesaconferma = false
    Permessi.glomostraconferma = false
    FotoGatto.glofoto = null
    GestoreLog.gloattivo = false
    synchronized(GestoreLog.glovoci) { GestoreLog.glovoci.clear() }
}

fun appfnz(): Application = ApplicationProvider.getApplicationContext()

// Starts MainActivity as the launcher does, with these permissions already granted.
fun avviafnz(vararg permessi: String): ActivityScenario<MainActivity> {
    // Granted before launch, so the activity finds them granted from its first start.
    shadowOf(appfnz()).grantPermissions(*permessi)
    return ActivityScenario.launch(MainActivity::class.java)
}

// Waits for work done on the app's own executors (archive saves, the response's read).
fun attendifnz(regola: ComposeTestRule? = null, finche: () -> Boolean) {
    // Gives up after 10 s with "attesa scaduta" instead of hanging the run.
    val limite = System.currentTimeMillis() + 10_000
    while (!finche()) {
        check(System.currentTimeMillis() < limite) { "attesa scaduta" }
        // Runs 50 ms of posted main-thread work. The sleep lets background executors move on.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        regola?.waitForIdle()
        Thread.sleep(20)
    }
}

/**
 * Gives false instead of failing when no node holds the text.
 */
fun ComposeTestRule.presentefnz(testo: String): Boolean =
    onAllNodesWithText(testo, substring = true).fetchSemanticsNodes().isNotEmpty()

// A camera frame as CameraX hands it to an analyzer: one plane of bytes.
class Fotogramma(private val formato: Int, private val w: Int, private val h: Int, private val dati: ByteArray) : ImageProxy {
    // Nothing to release: the frame is a plain byte array.
    override fun close() {}
    override fun getCropRect() = Rect(0, 0, w, h)
    override fun setCropRect(rettangolo: Rect?) {}
    override fun getFormat() = formato
    override fun getHeight() = h
    override fun getWidth() = w
    // No media Image here, so code under test must read the planes.
    override fun getImage(): Image? = null
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
        // Row stride w and pixel stride 1: rows are packed, one byte per pixel.
        override fun getRowStride() = w
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(dati)
    })
    override fun getImageInfo(): ImageInfo = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = 0L
        override fun getRotationDegrees() = 0
        override fun populateExifData(costruttore: ExifData.Builder) {}
    }
}

// Luminance frame (64x48) with a bright block over columns da until a.
fun lumafnz(da: Int, a: Int) = Fotogramma(ImageFormat.YUV_420_888, 64, 48,
    ByteArray(64 * 48) { i -> if (i % 64 in da until a) 200.toByte() else 20.toByte() })

// A 100x100 still (encoded losslessly) whose face the model stand-in reads: landmark i drawn in
// rgb(255, 4i, 0). Eyes 20 px wide on the line y = 50, lid gap 20 * apertura; ear tips at y = orecchiey;
// the nose shifted by naso from the middle turns the head.
fun visofnz(apertura: Float, orecchiey: Int = 15, naso: Int = 0): Fotogramma {
    val bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
    bmp.eraseColor(Color.DKGRAY)
    // apertura 0.6 gives a gap of 6, lids at y = 44 and 56, 12 px apart (20 * 0.6).
    val gap = Math.round(10 * apertura)
    val punti = listOf(20 to 50, 40 to 50, 30 to 50 - gap, 30 to 50 + gap, 80 to 50, 60 to 50, 70 to 50 - gap,
        70 to 50 + gap, 25 to orecchiey, 75 to orecchiey, 50 + naso to 65)
    // Green 4i marks landmark i, so the 11 points here are landmarks 0..10.
    punti.forEachIndexed { i, (x, y) -> bmp.setPixel(x, y, Color.rgb(255, 4 * i, 0)) }
    val png = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    return Fotogramma(ImageFormat.JPEG, 100, 100, png)
}

// Hands a frame to the recognition as the camera's analyzer does, without its 0.7 s pacing.
fun mostrafnz(fotogramma: Fotogramma) {
    // Zeroing the last-recognition time lets every call be analysed.
    AnalisiVideo.gloultimoriconoscimento = 0L
    AnalisiVideo.analizzariconoscimentofnz(fotogramma)
}

// 16-bit samples of a tone at hz with this amplitude.
fun tonofnz(hz: Double, ampiezza: Int, campioni: Int) =
    ShortArray(campioni) { (ampiezza * Math.sin(2 * Math.PI * hz * it / 16000)).toInt().toShort() }

// A phone-sized screen, so that screens that do not scroll fit. Not for a text field in a dialog:
// with a set screen size that freezes under Robolectric (robolectric/robolectric#8460).
const val TELEFONO = "w411dp-h891dp"
