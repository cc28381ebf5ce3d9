package it.dortalin.miao

/** Contenuti del manuale non localizzati. */
object TestiManuale {
    /**
     * Sezioni del manuale, in ordine di lettura.
     */
    fun vocifnz(): List<VoceManuale> = listOf(
        VoceManuale(
            "Cos'e' DortaLinMiao",
            "L'app ascolta e guarda il tuo gatto e stima il suo stato: calmo, felice, curioso, giocoso, agitato, richiesta, spaventato. Non legge la mente: interpreta suoni e movimenti. Tutto avviene sul telefono, senza server e senza IA esterne."
        ),
        VoceManuale(
            "Ascolto",
            "Tocca \"Avvia ascolto\". L'app resta in attesa e si attiva solo quando sente un rumore sopra la soglia. Con la sensibilita' (Impostazioni > Ascolto) decidi quanto deve essere facile farla scattare. Di ogni evento conserva solo un'impronta numerica: l'audio non viene registrato."
        ),
        VoceManuale(
            "Camera",
            "Con \"Accendi camera\" l'app misura quanto e come si muove il gatto. Le immagini non vengono salvate. Camera e microfono insieme danno una stima piu' affidabile."
        ),
        VoceManuale(
            "Correggere e \"Non so\"",
            "Se la stima e' sbagliata tocca \"Correggi\" e scegli lo stato giusto, oppure \"Altro...\" per scrivere cosa voleva. Se non capisci cosa vuole scegli \"Non so\": l'evento resta comunque salvato e potrai dargli un significato piu' avanti."
        ),
        VoceManuale(
            "Gruppi ed etichette",
            "Gli eventi simili si riuniscono da soli in gruppi (Archivio). Quando capisci cosa significa un gruppo, dagli un'etichetta una volta sola: tutti gli eventi del gruppo la ricevono. Se un gruppo sembra contenere due significati, puoi dividerlo."
        ),
        VoceManuale(
            "Come impara",
            "All'inizio usa regole generiche e distingue solo stati grossolani. Ogni correzione o etichetta rende la stima piu' precisa sul tuo gatto. Servono settimane di uso per avere una base solida."
        ),
        VoceManuale(
            "Storico e backup",
            "Lo Storico mostra quante volte compare ogni stato (oggi, 7 giorni, tutto). In Impostazioni > Dati puoi esportare un backup di cio' che l'app ha imparato e ripristinarlo."
        ),
        VoceManuale(
            "Batteria e privacy",
            "L'ascolto usa poca energia perche' analizza a fondo solo quando scatta il rumore. Per default a schermo spento l'ascolto si ferma. Nessun dato lascia il telefono, a meno che tu non esporti un backup."
        ),
        VoceManuale(
            "Leggere il corpo (viso)",
            "Con la camera accesa l'app cerca il muso del gatto e ne legge i segnali: quanto sono aperti gli occhi (per gli occhi socchiusi), la posizione delle orecchie e se il gatto e' girato verso di te o di lato. Le immagini non vengono salvate: si tiene solo qualche numero. La coda non e' ancora letta."
        ),
        VoceManuale(
            "Le risposte a te",
            "I gatti comunicano soprattutto col corpo, non coi suoni. Quando parli o fai un rumore, l'app apre una breve finestra e legge come reagisce il muso: occhi socchiusi lenti (slow blink) = fiducia/assenso; orecchie in avanti e sguardo su di te = attento; si gira = rifiuto; orecchie basse = infastidito. La risposta e' diversa dallo stato d'animo (calmo/agitato) e compare sotto lo stato. Puoi correggerla e l'app impara."
        ),
        VoceManuale(
            "Conosci il tuo gatto",
            "In Impostazioni > Il mio gatto puoi fare l'arruolamento: inquadri il muso e catturi qualche lettura a riposo. Servono a riconoscere lui e a sapere com'e' il suo viso quando e' tranquillo, cosi' le risposte sono piu' precise. Le foto non vengono conservate: si tengono solo i numeri (resta solo la foto profilo)."
        ),
        VoceManuale(
            "Crediti dei modelli",
            "Il riconoscimento del viso usa i modelli \"Cat Facial Landmarks (CatFLW)\" di Luca Bianchi, addestrati sul dataset CatFLW del Tech4Animals Lab, Universita' di Haifa (A. Verdi, B. Neri, C. Rosi, D. Galli). Licenza CC BY-NC 4.0: uso non commerciale. Questa app li usa solo per uso non commerciale."
        ),
        VoceManuale(
            "Limiti",
            "I gatti sono sottili e ognuno ha il suo modo di esprimersi. Le frasi e gli stati sono stime, da prendere come un gioco. Se pensi che il tuo gatto stia male, rivolgiti al veterinario: l'app non lo sostituisce."
        )
    )
}
