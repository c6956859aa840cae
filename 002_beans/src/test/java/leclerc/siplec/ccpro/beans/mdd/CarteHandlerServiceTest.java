/*
 * Checks CarteHandlerService, which turns a card entry, a JSON document in cf_contenu, into a
 * subscription with its access point, service instances and custom fields. card builds the payload
 * for a contract and a card id, libert adds a LIBER-T badge, and run wraps one call in its own
 * committed transaction and then clears the entity manager, so later reads come from the database.
 * setUp seeds accounts C1 and ACC, two offers and the card replacement charge template. Tests
 * cover billable and non-billable creation, rejection codes, updates with an offer change and
 * duplicate charges, LIBER-T start dates and date-versioned prices.
 */
package leclerc.siplec.ccpro.beans.mdd;

import static leclerc.siplec.ccpro.beans.Rows.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import leclerc.siplec.ccpro.utils.cartes.structuresiplec.Tarif;
import leclerc.siplec.ccpro.utils.scripts.HandlingResult;

import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.SubscriptionStatusEnum;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.catalog.OneShotChargeTemplate;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CarteHandlerServiceTest {
    CarteHandlerService bean = bean(CarteHandlerService.class);

    @BeforeEach
    void setUp() throws Exception {
        clean();
        tx(() -> {
            ba("C1", "CLIENT_DIRECT", "C1-BA", "Public");
            ba("ACC", "ACCEPTEUR", "ACC-BA", "Public");
            code(new OfferTemplate(), "OFFER_CCPRO");
            code(new OfferTemplate(), "OFFER_ENERGEO");
            code(new OneShotChargeTemplate(), "CH_ENERGEO_REMPLACEMENT_CARTE");
        });
    }

    /**
     * Copied into a HashMap because Map.of is immutable and the tests put and remove keys; dates
     * are dd/MM/yyyy and the card number is N followed by the card id.
     */
    static Map<String, Object> card(String contrat, String conca) {
        return new HashMap<>(Map.of("contratNumero", contrat, "numeroCarte", "N" + conca, "concaId", conca, "concaStatus", "Facturable",
                "concaDate", "01/01/2024", "concaOffre", "CCPRO", "concaDateExpedition", "05/01/2024", "options", Map.of("lavage", true),
                "ccpro", Map.of("tarifMensuelCcpro", List.of(Map.of("dateDebut", "01/01/2024", "prix", 9.5)))));
    }

    static Map<String, Object> libert(Map<String, Object> card, String badge, String statut) {
        card.put("concaBadge", "LIBER-T");
        card.put("libert", Map.of("numBadgeLiberT", badge, "statutBadgeLiberT", statut, "dateEncodageLiberT", "08/01/2024", "dateStatutLiberT", "08/01/2024"));
        return card;
    }

    HandlingResult run(Map<String, Object> card, boolean facturable) throws Exception {
        // The entry id is fixed at 1; the card travels as serialized JSON in cf_contenu for both
        // entry points.
        var e = Map.<String, Object>of("id", 1, "cf_contenu", new ObjectMapper().writeValueAsString(card));
        em.getTransaction().begin();
        // true goes through traiterAndSaveEntry, false through traiterEntryCreateNonFacturable.
        var r = facturable ? bean.traiterAndSaveEntry(e) : bean.traiterEntryCreateNonFacturable(e);
        em.getTransaction().commit();
        // Clearing detaches every entity, so the next query does not see cached state.
        em.clear();
        return r;
    }

    static Subscription sub(String code) {
        em.clear();
        return bean(SubscriptionService.class).findByCode(code);
    }

    static List<ServiceInstance> sis(String sub) {
        // Ordered by id, so index 2 is the third instance created, the LIBER-T product in the
        // badge tests.
        return em.createQuery("select s from ServiceInstance s where s.subscription.code = ?1 order by s.id", ServiceInstance.class).setParameter(1, sub).getResultList();
    }

    static String prods(String sub) {
        // Gives for instance "PROD_CARTE_TRANSAC ACTIVE, PROD_CARTE_CCPRO ACTIVE" for a CCPRO
        // card.
        return sis(sub).stream().map(s -> s.getCode() + " " + s.getStatus()).collect(Collectors.joining(", "));
    }

    static String day(Date d) { return new SimpleDateFormat("yyyy-MM-dd").format(d); }

    static void err(HandlingResult r, String code) {
        assertTrue(r.isError());
        // r.error is shown as the failure message when the code differs.
        assertEquals(code, r.code, r.error);
    }

    @Test
    void createsCardSubscription() throws Exception {
        assertTrue(run(card("C1", "11"), true).isSuccess());
        // Codes follow the contract code and card id: contract C1 with card 11 gives C1-SUB-11 and
        // C1-UA-11.
        Subscription s = sub("C1-SUB-11");
        assertEquals("2024-01-10", day(s.getSubscriptionDate()));
        assertEquals(SubscriptionStatusEnum.ACTIVE, s.getStatus());
        assertEquals("OFFER_CCPRO", s.getOffer().getCode());
        assertEquals("C1-UA-11", s.getUserAccount().getCode());
        assertEquals("11", s.getAccessPoints().getFirst().getAccessUserId());
        assertEquals("Facturable", s.getCfValue("cf_statut_contrat_carte"));
        // Billable card without a badge: card flag 1, badge flag 0, and the single CCPRO monthly
        // price 9.5 stored.
        assertEquals(1L, s.getCfValue("cf_carte_facturable"));
        assertEquals(0L, s.getCfValue("cf_badge_facturable"));
        assertEquals(9.5, s.getCfValue("cf_ccpro_abo_mensuel"));
        assertEquals("PROD_CARTE_TRANSAC ACTIVE, PROD_CARTE_CCPRO ACTIVE", prods("C1-SUB-11"));
        assertTrue(sis("C1-SUB-11").stream().allMatch(i -> day(i.getSubscriptionDate()).equals("2024-01-10")));
    }

    @Test
    void createsNonBillableCard() throws Exception {
        // One second back, so a subscription dated at run time is not before it.
        Date before = new Date(System.currentTimeMillis() - 1000);
        var c = libert(card("C1", "13"), "B1", "Non Facturable");
        c.put("concaStatus", "Non Facturable");
        assertTrue(run(c, false).isSuccess());
        Subscription s = sub("C1-SUB-13");
        // A non-billable card is dated at run time, not from the payload dates.
        assertFalse(s.getSubscriptionDate().before(before));
        assertEquals("NonFacturable", s.getCfValue("cf_statut_contrat_carte"));
        // "Non Facturable" is stored as NonFacturable in both the card and the badge status
        // fields.
        assertEquals("NonFacturable", s.getCfValue("cf_LiberT_statut"));
        assertEquals(0L, s.getCfValue("cf_carte_facturable"));
        assertEquals(0L, s.getCfValue("cf_badge_facturable"));
        assertEquals("PROD_CARTE_TRANSAC ACTIVE, PROD_CARTE_CCPRO ACTIVE, PROD_LIBERT ACTIVE", prods("C1-SUB-13"));
        assertFalse(sis("C1-SUB-13").get(2).getSubscriptionDate().before(before));
        // Rerunning through the non-billable path with status Facturable changes nothing: the
        // status stays NonFacturable and no second subscription appears.
        c.put("concaStatus", "Facturable");
        assertTrue(run(c, false).isSuccess());
        assertEquals("NonFacturable", sub("C1-SUB-13").getCfValue("cf_statut_contrat_carte"));
        assertEquals(1L, count("Subscription"));
    }

    @Test
    void rejectsBadCards() throws Exception {
        // Codes in order: unknown contract, ACCEPTEUR contract, unknown offer, unknown badge, then
        // two monthly prices with no start date.
        err(run(card("NOPE", "1"), true), "CARTE000");
        err(run(card("ACC", "1"), true), "CARTE001");
        var c = card("C1", "1");
        c.put("concaOffre", "XXX");
        err(run(c, true), "CARTE004");
        c = card("C1", "1");
        c.put("concaBadge", "TOTO");
        err(run(c, true), "CARTE005");
        c = card("C1", "1");
        c.put("ccpro", Map.of("tarifMensuelCcpro", List.of(Map.of("prix", 1.0), Map.of("prix", 2.0))));
        err(run(c, true), "CARTE017");
        c = card("C1", "1");
        c.put("concaStatus", "Non Facturable");
        // A non-billable card sent to the billable path is skipped, not an error, and none of the
        // attempts above left a subscription.
        assertTrue(run(c, true).isSkip());
        assertEquals(0L, count("Subscription"));
    }

    @Test
    void updatesExistingSubscription() throws Exception {
        run(card("C1", "11"), true);
        var c = card("C1", "11");
        // Switches card 11 to ENERGEO with a new dispatch date and the duplicate flag set.
        c.put("concaOffre", "ENERGEO");
        c.put("concaDateExpedition", "12/01/2024");
        c.put("concaDuplicata", true);
        c.put("energeo", Map.of("dateExpirationEnergeo", "31/12/2026", "fraisGestionEnergeo", List.of(Map.of("dateDebut", "01/01/2024", "prix", 2.5))));
        assertTrue(run(c, true).isSuccess());
        // Sending the same payload twice still leaves a single one-shot charge instance.
        assertTrue(run(c, true).isSuccess());
        assertEquals(1L, count("Subscription"));
        assertEquals(1L, count("OneShotChargeInstance"));
        Subscription s = sub("C1-SUB-11");
        assertEquals("OFFER_ENERGEO", s.getOffer().getCode());
        assertEquals(d("2024-01-12"), s.getCfValue("cf_date_expedition_carte"));
        assertEquals(d("2026-12-31"), s.getCfValue("cf_date_energeo_expiration"));
        assertEquals(2.5, s.getCfValue("cf_prx_energeo_gestion_non_pref"));
        // The offer change terminates the CCPRO product and adds the ENERGEO one; the transaction
        // product stays active.
        assertEquals("PROD_CARTE_TRANSAC ACTIVE, PROD_CARTE_CCPRO TERMINATED, PROD_CARTE_ENERGEO ACTIVE", prods("C1-SUB-11"));

        // A new date without the duplicate flag, then a LIBER-T payload with no concaStatus, dated
        // 14/01 and flagged duplicate.
        c.put("concaDateExpedition", "13/01/2024");
        c.put("concaDuplicata", false);
        assertTrue(run(c, true).isSuccess());
        c = libert(card("C1", "11"), "B3", "Facturable");
        c.remove("concaStatus");
        c.put("concaDateExpedition", "14/01/2024");
        c.put("concaDuplicata", true);
        assertTrue(run(c, true).isSuccess());
        // Still one one-shot charge after that, while the dispatch date follows the latest
        // payload.
        assertEquals(1L, count("OneShotChargeInstance"));
        assertEquals(d("2024-01-14"), sub("C1-SUB-11").getCfValue("cf_date_expedition_carte"));
    }

    @Test
    void libertStartsThreeBusinessDaysAfterEncoding() throws Exception {
        // Card 13 takes badge B1 as non-billable first; card 12 then reuses B1 and card 14 takes a
        // new badge B2.
        var c = libert(card("C1", "13"), "B1", "Non Facturable");
        c.put("concaStatus", "Non Facturable");
        run(c, false);
        assertTrue(run(libert(card("C1", "12"), "B1", "Facturable"), true).isSuccess());
        assertTrue(run(libert(card("C1", "14"), "B2", "Facturable"), true).isSuccess());
        ServiceInstance l12 = sis("C1-SUB-12").get(2), l14 = sis("C1-SUB-14").get(2);
        assertEquals("PROD_LIBERT", l12.getCode());
        // Encoding date 08/01/2024 is a Monday; three business days later is Thursday 2024-01-11.
        assertEquals("2024-01-11", day(l12.getSubscriptionDate()));
        assertNotNull(l12.getRateUntilDate());
        // Only the instance for the reused badge B1 gets a rate-until date.
        assertNull(l14.getRateUntilDate());
        assertEquals(1L, sub("C1-SUB-12").getCfValue("cf_badge_facturable"));
    }

    @Test
    void addPriceToCFDatesEachPrice() {
        Subscription s = new Subscription();
        // Prices are given out of date order; each applies from its own start date, and 0.0
        // applies before the earliest one.
        assertTrue(bean.addPriceToCF(s, tarifs("2024-06-01", 12.0, "2024-01-01", 10.0, "2025-01-01", 15.0), "cf_p"));
        assertEquals(0.0, s.getCfValue("cf_p", d("2023-06-01")));
        assertEquals(10.0, s.getCfValue("cf_p", d("2024-03-01")));
        assertEquals(12.0, s.getCfValue("cf_p", d("2024-07-01")));
        assertEquals(15.0, s.getCfValue("cf_p", d("2026-01-01")));
        // A second call adds a later price without dropping the earlier ones: 15.0 still holds in
        // February 2025.
        assertTrue(bean.addPriceToCF(s, tarifs("2025-03-01", 20.0), "cf_p"));
        assertEquals(15.0, s.getCfValue("cf_p", d("2025-02-01")));
        assertEquals(20.0, s.getCfValue("cf_p", d("2025-04-01")));
    }

    /**
     * Takes alternating start-date string and price pairs; an odd count overruns the array and a
     * non-Double price fails the cast.
     */
    static ArrayList<Tarif> tarifs(Object... dp) {
        ArrayList<Tarif> l = new ArrayList<>();
        for (int i = 0; i < dp.length; i += 2) {
            Tarif t = new Tarif();
            t.dateDebut = d((String) dp[i]);
            t.prix = (Double) dp[i + 1];
            l.add(t);
        }
        return l;
    }
}
