/*
 * Checks IBAN clean-up and the end-of-contract window computed by EdiUtils.
 */
package leclerc.siplec.ccpro.utils.edi;

import static leclerc.siplec.ccpro.utils.edi.EdiUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class EdiUtilsTest {

    @Test
    void ibanNormalizedAndSpaced() {
        // Normalising trims, upper-cases and drops spaces, dashes and dots.
        assertEquals("FR7630006000011234567890189", normalizeIban(" fr76 3000-6000.0112 3456 7890 189"));
        // Spacing normalises first, then groups by four; here 27 characters leave a last group of
        // three.
        assertEquals("FR76 3000 6000 0112 3456 7890 189", spaceIban("fr76-30006000011234567890189"));
    }

    static Date d(String s) throws ParseException {
        return new SimpleDateFormat("dd/MM/yyyy").parse(s);
    }

    @Test
    void finPeriodIsTheLastTwoMonthsBeforeContractEnd() throws ParseException {
        Date end = d("30/06/2025");
        assertTrue(isFinPeriod(end, d("01/05/2025")));
        assertTrue(isFinPeriod(end, d("29/06/2025")));
        assertFalse(isFinPeriod(end, d("29/04/2025")));
        assertFalse(isFinPeriod(end, d("30/06/2025")));
        assertFalse(isFinPeriod(end, d("15/07/2025")));
        assertFalse(isFinPeriod(null, d("01/05/2025")));
        assertFalse(isFinPeriod(end, null));
    }
}
