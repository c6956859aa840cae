/*
 * Runs DetailsTax against real tables. computeTaxes takes the wallet operation under the
 * TAX_WALLET_OPERATION key and reads the BO tax id from its EDR. It looks that id up in ct_tax_bo
 * and turns the requested party's code into a platform Tax. storeCode2Id is checked on building a
 * code-to-id map and on reporting a code shared by two ids.
 */
package leclerc.siplec.ccpro.utils.tax;

import static leclerc.siplec.ccpro.utils.tax.DetailsTax.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import leclerc.siplec.ccpro.utils.Rows;

import org.cyberix.model.billing.Tax;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.service.catalog.impl.TaxService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DetailsTaxTest {
    /**
     * Context key under which computeTaxes looks for the wallet operation.
     */
    static final String WO = "TAX_WALLET_OPERATION";
    final TaxService ts = Rows.C.select(TaxService.class).get();

    @BeforeEach
    void clean() {
        Rows.clean("ct_tax_bo, billing_wallet_operation, rating_edr, billing_tax");
    }

    List<Tax> compute(Map<String, Object> ctx, String field) {
        return computeTaxes(ctx, field, ts, Rows.CTS);
    }

    String code(Map<String, Object> ctx, String field) {
        List<Tax> l = compute(ctx, field);
        assertEquals(1, l.size());
        return l.getFirst().getCode();
    }

    void fails(Map<String, Object> ctx, String field, String msg) {
        // Only the message prefix is asserted, so any detail after it can change without breaking
        // the test.
        String m = assertThrows(UnsupportedOperationException.class, () -> compute(ctx, field)).getMessage();
        assertTrue(m.startsWith(msg), m);
    }

    @Test
    void computeTaxesReturnsTaxOfRequestedField() {
        Rows.tax("TC"); Rows.tax("TE"); Rows.tax("TA");
        Rows.taxBo(12, "TC", "TE", "TA");
        // A second row with the codes rotated, so a lookup that ignored the BO id would return a
        // different code.
        Rows.taxBo(13, "TA", "TC", "TE");
        Map<String, Object> ctx = Map.of(WO, Rows.wo(12));
        assertEquals("TC", code(ctx, taxCodeClient));
        assertEquals("TE", code(ctx, taxCodeEmetteur));
        assertEquals("TA", code(ctx, taxCodeAccepteur));
    }

    @Test
    void computeTaxesErrorPaths() {
        // No wallet operation in the context, or one without an EDR, gives an empty list instead
        // of an error.
        assertTrue(compute(Map.of(), taxCodeClient).isEmpty());
        assertTrue(compute(Map.of(WO, Rows.persist(new WalletOperation())), taxCodeClient).isEmpty());
        Rows.tax("TC");
        Map<String, Object> ctx = Map.of(WO, Rows.wo(5));
        // No ct_tax_bo row for id 5 exists yet, so the lookup fails with the expected-one-entry
        // message.
        fails(ctx, taxCodeClient, "expected 1 entry");
        Rows.taxBo(5, "TC", null, "UNKNOWN");
        assertEquals("TC", code(ctx, taxCodeClient));
        // The null emetteur code is reported as an invalid field, and the code with no platform
        // Tax as a missing tax.
        fails(ctx, taxCodeEmetteur, "invalid field");
        fails(ctx, taxCodeAccepteur, "missing tax for code UNKNOWN");
        // A second row for id 5 makes two matches, which fails the same way as zero.
        Rows.taxBo(5, "TC", "TC", "TC");
        fails(ctx, taxCodeClient, "expected 1 entry");
    }

    @Test
    void storeCode2IdOneIdPerCode() {
        // The empty emetteur code is left out, so the map holds only A mapped to id 1, and the
        // null return means no conflict.
        Rows.taxBo(1, "A", "", "A");
        Map<String, BigInteger> store = new HashMap<>();
        assertNull(storeCode2Id(Rows.CTS, store));
        assertEquals(Map.of("A", BigInteger.ONE), store);
        // Row 2 also uses A, so A maps to two ids and storeCode2Id returns a message naming tax
        // code A.
        Rows.taxBo(2, null, "A", null);
        String msg = storeCode2Id(Rows.CTS, new HashMap<>());
        assertTrue(msg != null && msg.contains("tax code A"), msg);
    }
}
