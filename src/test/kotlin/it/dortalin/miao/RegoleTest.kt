/*
 * Unit tests, with no UI, for the rules behind the estimates: Sintesi distance, prior and
 * nearest-neighbour mixing, Gruppi joining and splitting, Archivio capacity and JSON round trip,
 * AnalisiAudio features of a tone, clamping in Cfg.importafnz, GestoreLog rotation, the median and
 * label validation. vettore builds every feature vector the tests use, by filling the indices of
 * the chosen sensors and setting their flags. State is set by writing Archivio.gloeventi and
 * glogruppi directly after azzeraappfnz, and the tests that lower a limit restore it in finally so
 * later tests see the real value.
 */
package it.dortalin.miao

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegoleTest {
    @Before fun prima() = azzeraappfnz()

    // Sensors on: audio (index 20), video (21), body (27); every value of a sensor set to x.
    private fun vettore(audio: Float? = null, video: Float? = null, corpo: Float? = null) = FloatArray(Sintesi.glodimensioni).also { v ->
        if (audio != null) { for (i in 0 until 14) v[i] = audio; v[20] = 1f }
        // Indices 22 and 23 and any past 27 stay 0; with no argument every flag is off, which is
        // the "no sensor" vector.
        if (video != null) { for (i in 14 until 20) v[i] = video; v[21] = 1f }
        if (corpo != null) { for (i in 24 until 27) v[i] = corpo; v[27] = 1f }
    }

    @Test fun sintesidistanzasuisensoricondivisi() {
        // Audio only against video only shares no sensor, and the distance is then the full 1.
        assertEquals(1f, Sintesi.distanzafnz(vettore(audio = 0.2f), vettore(video = 0.2f)), 0f)
        // only the shared audio counts: the video of one side is ignored
        assertEquals(0f, Sintesi.distanzafnz(vettore(audio = 0.2f, video = 0.9f), vettore(audio = 0.2f)), 1e-6f)
        // 14 audio differences of 0.3 over 14 + 2 * 0.25 weights
        assertEquals(Math.sqrt(14 * 0.09 / 14.5).toFloat(), Sintesi.distanzafnz(vettore(audio = 0.1f), vettore(audio = 0.4f)), 1e-5f)
    }

    @Test fun sintesiprioreeknn() {
        // The prior of an all-off vector is still a full distribution: it sums to 1 with no zero
        // entry.
        val priore = Sintesi.priorefnz(vettore())
        assertEquals(1f, priore.sum(), 1e-5f)
        assertTrue(priore.all { it > 0f })
        // with no sensor the noise-like state leads
        assertEquals("Calmo", Sintesi.stimadavettorefnz(vettore(), 0, 0).stato)
        // one labelled neighbour at distance 0 weighs 1, so lambda = 1 / 1.6
        val v = vettore(audio = 0.3f)
        // The neighbour has the same vector as v, so its distance is 0. Worked: lambda = 1 / 1.6 =
        // 0.625, so the score for Spaventato is p * 0.375 + 0.625, with p the prior for Spaventato
        // read at index 6.
        Archivio.gloeventi = listOf(Evento(id = 1, vec = v, etichetta = "Spaventato"))
        val p = Sintesi.priorefnz(v)[6]
        assertEquals(p * (1 - 0.625f) + 0.625f, Sintesi.classificafnz(v)["Spaventato"]!!, 1e-5f)
        // a neighbour at 0.9 or more is not a neighbour
        Archivio.gloeventi = listOf(Evento(id = 1, vec = vettore(video = 0.3f), etichetta = "Spaventato"))
        assertEquals(p, Sintesi.classificafnz(v)["Spaventato"]!!, 1e-6f)
    }

    @Test fun gruppiunioneenuovogruppo() {
        // near the centre: joins, and the centre moves by the running mean
        val gruppi = arrayListOf(Gruppo(4, vettore(audio = 0.2f), 3))
        // Worked running mean: the centre at 0.2 with n = 3 takes a value of 0.6 as 0.2 + (0.6 -
        // 0.2) / 4 = 0.3, and n becomes 4.
        assertEquals(4, Gruppi.assegnafnz(Evento(vec = vettore(audio = 0.2f).also { it[0] = 0.6f }), gruppi))
        assertEquals(0.3f, gruppi[0].centro[0], 1e-6f)
        assertEquals(4, gruppi[0].n)
        // far away: a new group with the next id, centred on the event
        assertEquals(5, Gruppi.assegnafnz(Evento(vec = vettore(audio = 0.9f)), gruppi))
        assertEquals(0.9f, gruppi[1].centro[0], 0f)
        assertEquals(1, gruppi[1].n)
    }

    @Test fun gruppidivisione() {
        // Events 1 and 2 sit at 0.2 and 3 to 6 at 0.6, while the group centre is at 0.4 between
        // them, which makes the group one to split.
        val membri = (1..6L).map { Evento(id = it, vec = vettore(audio = if (it <= 2) 0.2f else 0.6f), gruppo = 1) }
        val sparso = Gruppo(1, vettore(audio = 0.4f), 6)
        Archivio.gloeventi = membri
        Archivio.glogruppi = listOf(sparso)
        assertTrue(Gruppi.dadividerefnz(sparso))
        // a group explained by hand, or too small, is never split
        assertFalse(Gruppi.dadividerefnz(sparso.copy(etichetta = "Felice")))
        // Five members is already too few, so the size limit needs at least six.
        assertFalse(Gruppi.dadividerefnz(sparso.copy(n = 5)))
        Gruppi.dividigruppofnz(1)
        // the group keeps the cluster farthest from its first member; the other gets a new id
        assertEquals(listOf(4, 2), Archivio.glogruppi.map { it.n })
        // Events 1 and 2 go to the new group 2; the rest stay in group 1, whose centre moves to
        // 0.6.
        assertEquals(listOf(2, 2, 1, 1, 1, 1), Archivio.gloeventi.map { it.gruppo })
        assertEquals(0.6f, Archivio.glogruppi[0].centro[0], 1e-6f)
    }

    @Test fun archiviocapienzatienegliesempietichettati() {
        val massimo = Archivio.glomassimoeventi
        // With room for three, adding a fourth event must drop the unlabelled event 2 and keep the
        // labelled event 1.
        Archivio.glomassimoeventi = 3
        try {
            Archivio.aggiungieventofnz(Evento(id = 1, vec = vettore(audio = 0.1f), etichetta = "Felice"))
            Archivio.aggiungieventofnz(Evento(id = 2, vec = vettore(audio = 0.5f)))
            Archivio.aggiungieventofnz(Evento(id = 3, vec = vettore(audio = 0.9f)))
            Archivio.aggiungieventofnz(Evento(id = 4, vec = vettore(audio = 0.9f)))
            assertEquals(listOf(1L, 3L, 4L), Archivio.gloeventi.map { it.id })
        } finally {
            Archivio.glomassimoeventi = massimo
        }
    }

    @Test fun archiviojsonandataeritornoestrutturasbagliata() {
        Archivio.aggiungieventofnz(Evento(id = 1, ts = 5, vec = vettore(audio = 0.25f), stato = "Calmo", conf = 0.5f, fonti = "AC"))
        Archivio.etichettagruppofnz(1, "Felice")
        // Setting the group label and then clearing the event label leaves the event marked nonso,
        // and the round trip must keep that mark.
        Archivio.impostaetichettaeventofnz(1, null)
        val eventi = Archivio.gloeventi
        val gruppi = Archivio.glogruppi
        // Exporting to a string and parsing it again tests real serialization, not the same
        // JSONObject passed back.
        Archivio.importajsonfnz(JSONObject(Archivio.esportajsonfnz().toString()))
        // vec is blanked before toString because a data class prints its FloatArray by identity;
        // the vectors are compared by value on the next line.
        assertEquals(eventi.map { it.copy(vec = FloatArray(0)).toString() }, Archivio.gloeventi.map { it.copy(vec = FloatArray(0)).toString() })
        assertEquals(eventi[0].vec.toList(), Archivio.gloeventi[0].vec.toList())
        assertEquals(gruppi.map { it.etichetta to it.n }, Archivio.glogruppi.map { it.etichetta to it.n })
        assertTrue(Archivio.gloeventi[0].nonso)
        // no groups array: refused, nothing replaced
        val senzagruppi = JSONObject().put("eventi", org.json.JSONArray())
        // runCatching turns the thrown error into a failure, so this proves importajsonfnz throws
        // on a file with no groups instead of importing it.
        assertTrue(runCatching { Archivio.importajsonfnz(senzagruppi) }.isFailure)
        assertEquals(1, Archivio.gloeventi.size)
    }

    @Test fun caratteristichediuntono() {
        val f = AnalisiAudio.caratteristichefnz(tonofnz(500.0, 8000, 8000))
        assertEquals(0.5f, f[5], 0.01f)                 // pitch 500 Hz
        assertEquals(0.125f, f[4], 0.01f)               // centroid 500 Hz
        assertEquals(0.125f, f[2], 0f)                  // 0.5 s over 4 s
        assertTrue(f[8] > 0.9f)                         // nearly all energy in the 300-600 Hz band
        // The band energies at indices 7 to 13 sum to 1, so they are shares of the total rather
        // than raw values.
        assertEquals(1f, (7 until 14).sumOf { f[it].toDouble() }.toFloat(), 1e-4f)
        // shorter than one window: nothing
        assertTrue(AnalisiAudio.caratteristichefnz(ShortArray(1000) { 5000 }).all { it == 0f })
    }

    @Test fun importazionedelleimpostazionilimitaivalori() {
        Cfg.scrivitestofnz("nomegatto", "Micio")
        // Values out of range are clamped, not refused: sensitivity 15 becomes 10 and duration 1
        // becomes 2; a key absent from the import leaves the stored name as it was.
        Cfg.importafnz(JSONObject().put("sensibilita", 15).put("durata", 1))
        assertEquals(10, Cfg.leggiinterofnz("sensibilita", 5))
        assertEquals(2, Cfg.leggiinterofnz("durata", 4))
        assertEquals("Micio", Cfg.leggitestofnz("nomegatto", ""))
        // The other ends of the ranges: 0 becomes 1, 12 becomes 8, and a 25-character name is cut
        // to 20.
        Cfg.importafnz(JSONObject().put("sensibilita", 0).put("durata", 12).put("nomegatto", "x".repeat(25)))
        assertEquals(1, Cfg.leggiinterofnz("sensibilita", 5))
        assertEquals(8, Cfg.leggiinterofnz("durata", 4))
        assertEquals(20, Cfg.leggitestofnz("nomegatto", "").length)
    }

    @Test fun larotazionedellogtieneglierrori() {
        val massimo = GestoreLog.glomassimo
        GestoreLog.glomassimo = 3
        try {
            fun voce(livello: String, n: Int) = JSONObject().put("livello", livello).put("n", n)
            GestoreLog.glovoci.addAll(listOf(voce("ERRORE", 1), voce("INFO", 2), voce("WARN", 3), voce("INFO", 4)))
            GestoreLog.ruotafnz()
            // Over the limit of 3, the oldest INFO entry (n = 2) goes first, while the error and
            // warning entries stay.
            assertEquals(listOf(1, 3, 4), GestoreLog.glovoci.map { it.getInt("n") })
            // only errors and warnings left: the oldest goes
            GestoreLog.glovoci.clear()
            GestoreLog.glovoci.addAll(listOf(voce("ERRORE", 1), voce("WARN", 2), voce("ERRORE", 3), voce("WARN", 4)))
            GestoreLog.ruotafnz()
            assertEquals(listOf(2, 3, 4), GestoreLog.glovoci.map { it.getInt("n") })
        } finally {
            GestoreLog.glomassimo = massimo
        }
    }

    @Test fun medianaevalidazione() {
        assertEquals(2f, Arruolamento.medianafnz(listOf(3f, 1f, 2f)), 0f)
        // With an even count the upper middle value is taken: sorted 1, 2, 3, 4 gives 3; an empty
        // list gives 0.5.
        assertEquals(3f, Arruolamento.medianafnz(listOf(4f, 1f, 3f, 2f)), 0f)
        assertEquals(0.5f, Arruolamento.medianafnz(emptyList()), 0f)
        assertEquals("Massimo 24 caratteri.", validaetichettafnz("a".repeat(25)))
        // Spaces around the text, an accented letter and a digit are all accepted, so validation
        // returns no message.
        assertNull(validaetichettafnz("  più affetto 2  "))
    }
}
