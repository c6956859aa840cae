/*
 * Checks that a card JSON document parses the same way whether it is read alone with
 * CarteSiplec.ofString or as the only element of a cartes array read by FileCarte.ofFile. The
 * shared check covers dates given as dd/MM/yyyy text, nested tariff lists, numbers and Boolean
 * options that may be absent.
 */
package leclerc.siplec.ccpro.utils.cartes.structuresiplec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CarteSiplecTest {
    /**
     * Every date is dd/MM/yyyy text, and libert's prix is the integer 3, which the check expects
     * as the double 3.0.
     */
    static final String CARTE = """
            {"contratNumero":"C1","concaStatus":"ACTIF","concaDate":"15/03/2024","concaDuplicata":true,
             "energeo":{"fraisGestionEnergeo":[{"dateDebut":"01/01/2024","prix":2.5}],"dateExpirationEnergeo":"31/12/2026"},
             "libert":{"tarifMensuelLiberT":[{"dateDebut":"01/02/2024","prix":3}],"factuMensuelLiberT":true},
             "options":{"lavage":true,"centreAuto":false}}""";

    static void check(CarteSiplec c) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
        assertEquals("C1", c.contratNumero);
        // Dates are compared with instances parsed by the same pattern in the default time zone,
        // so parsing must give local midnight.
        assertEquals(f.parse("15/03/2024"), c.concaDate);
        assertTrue(c.concaDuplicata);
        Tarif t = c.energeo.fraisGestionEnergeo.getFirst();
        assertEquals(f.parse("01/01/2024"), t.dateDebut);
        assertEquals(2.5, t.prix);
        assertEquals(f.parse("31/12/2026"), c.energeo.dateExpirationEnergeo);
        assertEquals(3.0, c.libert.tarifMensuelLiberT.getFirst().prix);
        assertEquals(Boolean.TRUE, c.options.lavage);
        assertEquals(Boolean.FALSE, c.options.centreAuto);
        // achatBoutique is absent from the JSON, so its Boolean must stay null rather than default
        // to false.
        assertNull(c.options.achatBoutique);
    }

    @Test
    void carteParsedFromStringAndFile(@TempDir Path dir) throws Exception {
        check(CarteSiplec.ofString(CARTE));
        // Wraps the same card in a cartes array, so the file path is checked against the exact
        // expectations of the string path.
        Path p = Files.writeString(dir.resolve("cartes.json"), "{\"cartes\":[" + CARTE + "]}");
        FileCarte fc = FileCarte.ofFile(p.toFile());
        assertEquals(1, fc.cartes.length);
        check(fc.cartes[0]);
    }
}
