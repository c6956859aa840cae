package leclerc.siplec.ccpro.utils.cashontime;

import static leclerc.siplec.ccpro.utils.cashontime.CashOnTime_File.ERREUR_FICHIER.ERREUR_FORMAT;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;

import leclerc.siplec.ccpro.utils.Rows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Round-trips one CashOnTime_File row. It creates and saves the row, reloads it with finhdById,
 * changes two columns, saves again and checks that the second save replaced the row instead of
 * adding one.
 */
class CashOnTime_FileTest {

    @BeforeEach
    void clean() {
        // Truncates the table before each test, so the row count checked below starts from zero.
        Rows.clean(CashOnTime_File.CTNAME);
    }

    @Test
    void savedRowFoundById() {
        // A fixed instant, compared through getTime so the check does not depend on the Date type
        // the table hands back.
        Date now = new Date(1718000000000L);
        CashOnTime_File f = new CashOnTime_File(Rows.CTS, "r.xml", "KO", now, ERREUR_FORMAT);
        f.numFacture("F1");
        f.save();
        CashOnTime_File r = CashOnTime_File.finhdById(Rows.CTS, f.id().longValue());
        assertEquals(List.of("r.xml", "KO", "F1", ERREUR_FORMAT, now.getTime()),
                List.of(r.filename(), r.retour(), r.numFacture(), r.erreurFichier(), r.dateTraitement().getTime()));
        r.retour("OK");
        r.erreurFichier(null);
        r.save();
        r = CashOnTime_File.finhdById(Rows.CTS, f.id().longValue());
        assertEquals("OK", r.retour());
        assertNull(r.erreurFichier());
        // The second save must update in place, leaving exactly one row.
        assertEquals(1, Rows.CTS.list(CashOnTime_File.CTNAME).size());
        // An id with no row gives null rather than an exception.
        assertNull(CashOnTime_File.finhdById(Rows.CTS, 999));
    }
}
