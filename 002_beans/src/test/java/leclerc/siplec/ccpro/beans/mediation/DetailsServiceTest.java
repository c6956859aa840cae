/*
 * Checks DetailsService on ct_transaction_details rows: transcode turns rows waiting as A_TRAITER
 * into EDRs on the matching access, and findTypeFraisClient picks the client fee type. setUp seeds
 * four accesses: A1-AP-CD and A2-AP-CD under OFFER_AUTOFACT_CD, the second ended on 2023-01-01,
 * A3-AP-EM under OFFER_CCPRO, and 555 under OFFER_CCPRO from 2024-01-01. td writes a detail row
 * from defaults dated 2024-06-01, so each test sets only the fields it needs. Tests cover success,
 * error codes, the rollback of one throwing row and the fee type rules.
 */
package leclerc.siplec.ccpro.beans.mediation;

import static leclerc.siplec.ccpro.beans.Rows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import leclerc.siplec.ccpro.utils.mediation.TransactionDetail;

import org.cyberix.model.billing.Subscription;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.mediation.Access;
import org.cyberix.model.rating.EDR;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DetailsServiceTest {
    DetailsService bean = bean(DetailsService.class);

    @BeforeEach
    void setUp() throws Exception {
        clean();
        tx(() -> {
            access("A1-AP-CD", sub("SA", "OFFER_AUTOFACT_CD"), null, null);
            access("A2-AP-CD", sub("SB", "OFFER_AUTOFACT_CD"), null, d("2023-01-01"));
            access("A3-AP-EM", sub("SC", "OFFER_CCPRO"), null, null);
            access("555", sub("SD", "OFFER_CCPRO"), d("2024-01-01"), null);
        });
    }

    /**
     * A null date leaves the access open on that side.
     */
    static void access(String id, Subscription s, Date from, Date to) {
        Access a = p(new Access());
        a.setAccessUserId(id);
        a.setSubscription(s);
        a.setStartDate(from);
        a.setEndDate(to);
    }

    static Long td(Object... kv) {
        // Defaults: product 100, tax id 7, total 10; map(kv) entries then override them key by
        // key, null included.
        Map<String, Object> m = map("trans_date", d("2024-06-01"), "prod_id", 100, "prod_tva_id", 7, "prix_tot_ht", BigDecimal.TEN);
        m.putAll(map(kv));
        // Returns the new row id, used later to read the row back.
        return cts.create("ct_transaction_details", m);
    }

    static Map<String, Object> row(Long id) { return cts.findById("ct_transaction_details", id); }

    static EDR edr(Object id) { return em.find(EDR.class, ((Number) id).longValue()); }

    @Test
    void transcodeCreatesAutofactAndRefactEDRs() {
        // One row asks for both autofacturation and refacturation, so the job counts two successes
        // for it.
        Long id = td("accep_code", "A1", "conca_id", 555, "prod_fam_id", 1501, "badge_libert_id", 9,
                "statut_autofact", "A_TRAITER", "statut_refact", "A_TRAITER");
        var r = job(c -> bean.transcode(c));
        assertEquals(2, r.getNbItemsCorrectlyProcessed(), r.getReport());
        var row = row(id);
        em.clear();
        assertEquals("TRAITE", row.get("statut_autofact"));
        assertEquals("TRAITE", row.get("statut_refact"));
        EDR a = edr(row.get("edr_accep")), c = edr(row.get("edr_client"));
        // Tax id 7 lands in decimalParam3; compareTo ignores scale.
        assertEquals(0, new BigDecimal(7).compareTo(a.getDecimalParam3()));
        assertEquals("AUTOFACT", a.getParameter3());
        // Acceptor code A1 matches access A1-AP-CD and subscription SA, while conca_id 555 matches
        // access 555 and subscription SD.
        assertEquals("A1-AP-CD", a.getAccessCode());
        assertEquals("SA", a.getSubscription().getCode());
        assertEquals("REFACT", c.getParameter3());
        assertEquals("LIBERT", c.getParameter4());
        assertEquals("CLIENT_DIRECT", c.getParameter2());
        assertEquals("SD", c.getSubscription().getCode());
    }

    @Test
    void transcodeErrors() {
        // No acceptor code, an unknown code, and A2 whose access ended in 2023 before the June
        // 2024 date all give ACCESS_AUTOFACT.
        Long noCode = td("statut_autofact", "A_TRAITER");
        Long unknown = td("accep_code", "NOPE", "statut_autofact", "A_TRAITER");
        Long ended = td("accep_code", "A2", "statut_autofact", "A_TRAITER");
        // Dated 2023-06-01, before access 555 starts on 2024-01-01.
        Long notStarted = td("conca_id", 555, "trans_date", d("2023-06-01"), "statut_refact", "A_TRAITER");
        // A3's subscription is on OFFER_CCPRO, not the autofact offer.
        Long offer = td("accep_code", "A3", "emet_code", 77, "statut_autofact", "A_TRAITER");
        var r = job(c -> bean.transcode(c));
        assertEquals(0, r.getNbItemsCorrectlyProcessed());
        assertEquals(5, r.getNbItemsProcessedWithError(), r.getReport());
        for (Long id : new Long[]{noCode, unknown, ended}) {
            assertEquals("ACCESS_AUTOFACT", row(id).get("code_erreur"));
            // These rows stay A_TRAITER, unlike the offer error, which is marked ERREUR.
            assertEquals("A_TRAITER", row(id).get("statut_autofact"));
        }
        assertEquals("ACCESS_REFACT", row(notStarted).get("code_erreur"));
        assertEquals("OFFRE_AUTOFACT", row(offer).get("code_erreur"));
        assertEquals("ERREUR", row(offer).get("statut_autofact"));
        assertEquals(0L, count("EDR"));
    }

    @Test
    void throwingRowLosesOnlyItsOwnWork() {
        Long before = td("accep_code", "A1", "statut_autofact", "A_TRAITER");
        // A null tax id makes this row throw while its neighbours process normally.
        Long throwing = td("accep_code", "A1", "prod_tva_id", null, "statut_autofact", "A_TRAITER");
        Long after = td("accep_code", "A1", "statut_autofact", "A_TRAITER");
        var r = job(c -> bean.transcode(c));
        assertEquals(2, r.getNbItemsCorrectlyProcessed(), r.getReport());
        assertEquals(1, r.getNbItemsProcessedWithError(), r.getReport());
        // The report opens with the "id <row id> : " prefix that TransactionManagingService.handle
        // gives a throwing row.
        assertTrue(r.getReport().startsWith("id " + throwing + " : "), r.getReport());
        for (Long id : new Long[]{before, after}) assertNotNull(edr(row(id).get("edr_accep")));
        // Its work is rolled back, so its status is unchanged, while the rows before and after
        // keep their EDRs.
        assertEquals("A_TRAITER", row(throwing).get("statut_autofact"));
        assertEquals(2L, count("EDR"));
    }

    String frais(String offer, Object... kv) {
        Map<String, Object> m = map("trans_date", d("2024-06-01"));
        m.putAll(map(kv));
        OfferTemplate o = new OfferTemplate();
        o.setCode(offer);
        // Wraps the given fields in a TransactionDetail over cts and passes an unsaved offer
        // carrying only its code.
        return bean.findTypeFraisClient(new TransactionDetail(cts, m), o);
    }

    @Test
    void typeFraisClient() {
        // ENERGEO management products: 100 from 2024-01-01 and 200 from 2025-01-01, so on
        // 2024-06-01 only 100 is in force.
        ct("ct_energeo_prodgestion", "prodId", 100, "startDate", d("2024-01-01"));
        ct("ct_energeo_prodgestion", "prodId", 200, "startDate", d("2025-01-01"));
        // With a LIBER-T badge the type is LIBERT, although the product is an ENERGEO one and a
        // Eurotoll badge is set too.
        assertEquals("LIBERT", frais("OFFER_ENERGEO", "prod_id", 100, "prod_fam_id", 1501, "badge_libert_id", 1, "badge_eurotoll_id", 2));
        assertEquals("EUROTOLL", frais("OFFER_CCPRO", "prod_fam_id", 1501, "badge_eurotoll_id", 2));
        // Family 1501 with no badge gives no type.
        assertNull(frais("OFFER_CCPRO", "prod_fam_id", 1501));
        assertEquals("ENERGEO_PREF", frais("OFFER_ENERGEO", "prod_id", 100, "is_station_pref", true));
        assertEquals("ENERGEO_NON_PREF", frais("OFFER_ENERGEO", "prod_id", 100, "is_station_pref", false));
        // Product 200 is not yet in force in June 2024 and 300 is unknown, so neither gives an
        // ENERGEO type.
        assertNull(frais("OFFER_ENERGEO", "prod_id", 200, "is_station_pref", true));
        assertNull(frais("OFFER_ENERGEO", "prod_id", 300, "is_station_pref", true));
        // An emitter code with family 1401 gives EMET_FRAIS; the last case shows an emitter code
        // with family 1501 and a LIBER-T badge gives none.
        assertEquals("EMET_FRAIS", frais("OFFER_CCPRO", "emet_code", 5, "prod_fam_id", 1401));
        assertNull(frais("OFFER_ENERGEO", "emet_code", 5, "prod_id", 100, "prod_fam_id", 1501, "badge_libert_id", 1));
    }
}
