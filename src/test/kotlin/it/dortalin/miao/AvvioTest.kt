/*
 * Checks that the version read at startup is 1.0. Launched with the microphone granted, the screen
 * must show the title, the camera-off label and a version tag.
 */
package it.dortalin.miao

import android.Manifest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TELEFONO)
class AvvioTest {
    @get:Rule val regola = createEmptyComposeRule()

    @Before fun prima() = azzeraappfnz()

    @Test fun avvioleggeversioneemostraintestazioneecrediti() {
        assertEquals("1.0", Versione.gloversione)
        avviafnz(Manifest.permission.RECORD_AUDIO)
        regola.onNodeWithText("Miao").assertIsDisplayed()
        regola.onNodeWithText("Camera spenta").assertIsDisplayed()
        // Matched by substring, since the tag is part of a longer line of text.
        regola.onNodeWithText("v1.0", substring = true).assertIsDisplayed()
    }
}
