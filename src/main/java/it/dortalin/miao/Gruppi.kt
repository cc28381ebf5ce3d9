package it.dortalin.miao

/**
 * GRUPPI: clustering "leader-greedy online".
 *   - ogni evento entra nella massa: assegnato al gruppo col centro più vicino
 *     (spostamento medio) se la distanza è sotto la soglia, altrimenti nuovo gruppo;
 *   - il sistema si auto-divide quando un gruppo si spacca in due sottociccioli.
 */
object Gruppi {

    // quanto "vicini" al centro per finire nello stesso gruppo; tunabile.
    var glosoglia = 0.20f

    // dimensione minima prima di valutare uno split automatico
    var glominimodivisione = 6

    /** assegna un evento già misurato; lo mette nel gruppo più vicino o ne crea uno nuovo. */
    fun assegnafnz(e: Evento, gruppi: ArrayList<Gruppo>): Int {
        // trova il gruppo col centro più vicino
        var bestIdx = -1
        // Starting at MAX_VALUE lets the first group always win; with an empty list bestIdx stays
        // -1 and a new group is made.
        var bestDist = Float.MAX_VALUE
        for (i in gruppi.indices) {
            val d = Sintesi.distanzafnz(e.vec, gruppi[i].centro)
            if (d < bestDist) { bestDist = d; bestIdx = i }
        }
        // The threshold is strict: an event exactly at distance glosoglia starts a new group.
        if (bestIdx >= 0 && bestDist < glosoglia) {
            val g = gruppi[bestIdx]
            // aggiorna il centro come media cumulativa
            val n = g.n
            // Running mean: with n=3, old centre 0.2 and new value 0.6, the centre becomes
            // (0.2*3+0.6)/4 = 0.3.
            val nuovoCentro = FloatArray(Sintesi.glodimensioni) { d ->
                (g.centro[d] * n + e.vec[d]) / (n + 1)
            }
            // The entry is replaced with a copy, so the list holds the updated centre and count.
            gruppi[bestIdx] = g.copy(centro = nuovoCentro, n = n + 1)
            return g.id
        }
        // altrimenti un nuovo gruppo
        val nuovoId = (gruppi.maxOfOrNull { it.id } ?: 0) + 1
        gruppi.add(Gruppo(id = nuovoId, centro = e.vec.clone(), n = 1))
        return nuovoId
    }

    /** gli eventi nel gruppo passato. */
    fun membrifnz(idgruppo: Int): List<Evento> = Archivio.gloeventi.filter { it.gruppo == idgruppo }

    /** dispersione = distanza media dal centro (quanto è "sparso" il ciccione). */
    fun dispersionefnz(g: Gruppo): Float {
        val m = membrifnz(g.id)
        if (m.isEmpty()) return 0f
        var s = 0f
        for (e in m) s += Sintesi.distanzafnz(e.vec, g.centro)
        return s / m.size
    }

    /** da dividere se troppo numeroso e sparso. */
    fun dadividerefnz(g: Gruppo): Boolean {
        if (g.etichetta != null) return false            // già spiegato a mano: non toccare
        if (g.n < glominimodivisione) return false
        // Splitting needs a spread above 70% of the join threshold, e.g. 0.14 with the default
        // 0.20.
        return dispersionefnz(g) > glosoglia * 0.7f
    }

    /**
     * Divide un gruppo in due con una mini-kmeans a k=2.
     * Esce senza modifiche se il gruppo non si può dividere.
     */
    fun dividigruppofnz(idgruppo: Int) {
        val membri = membrifnz(idgruppo)
        if (membri.size < 2) return

        // semi iniziali: i due punti più distanti
        var c1 = (membri.maxByOrNull { Sintesi.distanzafnz(membri[0].vec, it.vec) } ?: return).vec.clone()
        var c2 = (membri.maxByOrNull { Sintesi.distanzafnz(c1, it.vec) } ?: return).vec.clone()

        var dentro1 = ArrayList<Evento>()
        var dentro2 = ArrayList<Evento>()
        // poche iterazioni di k-means
        repeat(6) {
            dentro1.clear(); dentro2.clear()
            for (m in membri) {
                // Ties go to the first cluster.
                if (Sintesi.distanzafnz(m.vec, c1) <= Sintesi.distanzafnz(m.vec, c2)) dentro1.add(m)
                else dentro2.add(m)
            }
            // If one side empties, the split is abandoned and nothing is changed.
            if (dentro1.isEmpty() || dentro2.isEmpty()) return
            c1 = centrofnz(dentro1)
            c2 = centrofnz(dentro2)
        }

        // aggiorna archivio: il gruppo esistente diventa uno, ne crea un nuovo
        val gruppi = ArrayList(Archivio.glogruppi)
        // The new id is taken before the split group is looked up, so it never clashes with
        // existing ids.
        val nuovoId = (gruppi.maxOfOrNull { it.id } ?: 0) + 1
        val idx = gruppi.indexOfFirst { it.id == idgruppo }
        if (idx < 0) return
        val orig = gruppi[idx]
        gruppi[idx] = orig.copy(centro = c1, n = dentro1.size)
        gruppi.add(Gruppo(id = nuovoId, centro = c2, n = dentro2.size))
        // riassegna i membri del secondo cluster al nuovo id
        val daspostare = dentro2.map { it.id }.toSet()
        val eventi = Archivio.gloeventi.map {
            if (it.id in daspostare) it.copy(gruppo = nuovoId) else it
        }
        Archivio.sostituiscigruppifnz(gruppi, eventi)
    }

    fun centrofnz(lista: List<Evento>): FloatArray {
        val c = FloatArray(Sintesi.glodimensioni)
        if (lista.isEmpty()) return c
        for (e in lista) for (d in c.indices) c[d] += e.vec[d]
        for (d in c.indices) c[d] /= lista.size
        return c
    }

    /** gruppi ancora senza spiegazione, i più numerosi in cima. */
    fun inattesafnz(): List<Gruppo> =
        Archivio.glogruppi.filter { it.etichetta == null && it.n >= 2 }
            .sortedByDescending { it.n }
}
