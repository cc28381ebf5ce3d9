package it.dortalin.miao

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

// Starts the app in its host, Robolectric: MiaoApp and MainActivity as the system creates them,
// the microphone granted as a user does on first run, then a PNG of the screen shown.
// Run with: mvn -B test -Dtest=AvvioApp -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TELEFONO)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AvvioApp {
    @get:Rule val regola = createEmptyComposeRule()

    @Test fun avvia() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { attivita ->
            // the blocked screen asks for the microphone: tap its row and allow it
            regola.onNodeWithText("Microfono (necessario)").performClick()
            // The request fired by the tap. Its code and permissions are echoed back in the
            // result.
            val richiesta = shadowOf(attivita).lastRequestedPermission
            // The grant goes in first, so the result callback finds the permission held.
            shadowOf(appfnz()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            attivita.onRequestPermissionsResult(richiesta.requestCode, richiesta.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED))
            // Lets composition settle, so the capture shows the screen after the grant.
            regola.waitForIdle()
            val vista = attivita.window.decorView
            // Real pixels need the NATIVE graphics mode set on the class.
            val bmp = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
            vista.draw(Canvas(bmp))
            // Relative to the working directory, which for a Maven run is the project root.
            val file = File("target/avvio.png").absoluteFile
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Schermata: $file")
        }
    }
}
