/*
 * Checks the export of invoices to the itf_oc_bo tables through ExportBOService.exportInvoices,
 * run as a job over fixtures seeded inside one transaction with the shared Rows helpers. Each test
 * starts from the state left by clean, seeds invoices, lines, taxes and custom-table rows, then
 * reads back the export tables and the job's counters. Client typing is checked apart on objects
 * built in memory, with no database work. The tests cover a successful export, per-invoice
 * failures that leave an error row, and a tax table conflict that stops the whole job.
 */
package leclerc.siplec.ccpro.beans.exportbo;

import static leclerc.siplec.ccpro.beans.Rows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import leclerc.siplec.ccpro.beans.exportbo.ExportBOService.TYPE_CLIENT;

import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.Tax;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.crm.CustomerCategory;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.rating.EDR;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExportBOServiceTest {
    /**
     * JUnit builds a new instance for each test method, so this bean is taken afresh per test.
     */
    ExportBOService bean = bean(ExportBOService.class);

    @BeforeEach
    void setUp() throws Exception {
        clean();
    }

    @Test
    void exportsInvoiceWithItsLines() {
        tx(() -> {
            Invoice inv = invoice(ba("CUST1", "CLIENT_DIRECT", "CUST1-BA", "Public"), "F001", true);
            inv.setCfValue("cf_id_facture_annulee", 55L);
            Tax tax = code(new Tax(), "TVA20");
            Subscription sub = sub("S1", "OFFER_CCPRO");
            sub.setCfValue("cf_id_contrat_carte", "C1");
            sub.setCfValue("cf_eurotoll_num", "E1");
            EDR edr = p(new EDR());
            // Each FRAISBO and FRAISOC line gets a manual operation row keyed by its wallet
            // operation id; the failure test shows that a FRAISBO line without such a row fails
            // its invoice.
            ct("ct_operation_manuelle", "id_bo", 101, "wallet_operation_id", line(inv, "FRAISBO", tax, null, null).getId());
            ct("ct_operation_manuelle", "id_bo", 102, "wallet_operation_id", line(inv, "FRAISOC", tax, null, null).getId(),
                    "quantity", new BigDecimal(2), "date_application", d("2024-01-15"));
            line(inv, "PRESTATION", tax, null, sub);
            line(inv, "TRANSACTION", tax, edr, null);
            // A line with no type is added as well; the counts below still show one line per type,
            // so it is counted in none of them.
            line(inv, null, tax, null, null);
            // Links the TRANSACTION line's EDR to a transaction detail whose trans_id 61 and
            // trans_det_id 62 come back as ttran_id and ttrad_id, and whose status goes from
            // TRAITE to EXPORTE.
            ct("ct_transaction_details", "edr_client", edr.getId(), "table_retour", "TRANSACTION", "trans_id", 61, "trans_det_id", 62, "statut_refact", "TRAITE");
            // Maps tax code TVA20 to pftvx_id 7, the taux_tva_id expected on the fraisoc and
            // prestation rows.
            ct("ct_tax_bo", "pftvx_id", 7, "taxcodeclient", "TVA20", "taxcodeaccepteur", "TVA20");
        });
        // A null date is passed here, while the failure test passes the current date, which leaves
        // out an invoice dated later.
        var r = job(c -> bean.exportInvoices(c, null));
        assertEquals(1, r.getNbItemsCorrectlyProcessed(), r.getReport());
        assertEquals(0, r.getNbItemsProcessedWithError());
        var f = rows("itf_oc_bo_factures").getFirst();
        assertEquals(1, f.get("export_success"));
        assertEquals("SNRG", f.get("type_client"));
        assertEquals("CUST1", f.get("contrat_code"));
        assertEquals("CHECK", f.get("methpaiement"));
        assertEquals(55L, f.get("idannulation"));
        for (String n : new String[]{"nblignesfraisbo", "nblignesfraisoc", "nblignesprestation", "nblignesdet"}) assertEquals(1L, f.get(n), n);
        assertEquals(101L, rows("itf_oc_bo_fraisbo").getFirst().get("id_bo"));
        var oc = rows("itf_oc_bo_fraisoc");
        // Two fraisoc rows come from the single FRAISOC line counted above, the one whose manual
        // operation carries quantity 2.
        assertEquals(2, oc.size());
        assertEquals(7L, oc.getFirst().get("taux_tva_id"));
        var pr = rows("itf_oc_bo_prestations").getFirst();
        assertEquals("C1", pr.get("conca_code"));
        assertEquals("E1", pr.get("por_code"));
        assertEquals(12L, pr.get("id_presta_bo"));
        assertEquals(7L, pr.get("taux_tva_id"));
        var det = rows("itf_oc_bo_details").getFirst();
        assertEquals(62L, det.get("ttrad_id"));
        assertEquals(61L, det.get("ttran_id"));
        var td = rows("ct_transaction_details").getFirst();
        assertEquals("EXPORTE", td.get("statut_refact"));
        assertEquals("F001", td.get("fact_refact_code"));
    }

    @Test
    void typeClientFromCategoryAndBillingAccountSuffix() {
        // For ACCEPTEUR the type hangs on the billing account code suffix, -CD or -EM, with none
        // for neither; GROUPE and PARTENAIRE give CLIENT_DIRECT and EMETTEUR gives CLIENT_EMETTEUR
        // whatever the suffix; an unknown category gives null.
        assertEquals(TYPE_CLIENT.ACCEPTEUR_CD, type("ACCEPTEUR", "A-BA-CD"));
        assertEquals(TYPE_CLIENT.ACCEPTEUR_EM, type("ACCEPTEUR", "A-BA-EM"));
        assertNull(type("ACCEPTEUR", "A-BA"));
        assertEquals(TYPE_CLIENT.CLIENT_DIRECT, type("GROUPE", "A-BA-EM"));
        assertEquals(TYPE_CLIENT.CLIENT_DIRECT, type("PARTENAIRE", "A-BA"));
        assertEquals(TYPE_CLIENT.CLIENT_EMETTEUR, type("EMETTEUR", "A-BA-CD"));
        assertNull(type("AUTRE", "A-BA"));
    }

    /**
     * Builds the invoice, billing account, customer account, customer and category chain in memory
     * only, so TYPE_CLIENT.from is checked without persistence.
     */
    static TYPE_CLIENT type(String cat, String baCode) {
        var cc = new CustomerCategory();
        cc.setCode(cat);
        var cu = new Customer();
        cu.setCustomerCategory(cc);
        var ca = new CustomerAccount();
        ca.setCustomer(cu);
        var ba = new BillingAccount();
        ba.setCode(baCode);
        ba.setCustomerAccount(ca);
        var inv = new Invoice();
        inv.setBillingAccount(ba);
        return TYPE_CLIENT.from(inv);
    }

    @Test
    void failedInvoicesGetAnErrorRowAndNoDetail() {
        tx(() -> {
            BillingAccount ba = ba("CUST1", "CLIENT_DIRECT", "CUST1-BA", "Public");
            Tax tax = code(new Tax(), "TVA20");
            // Built with false, this invoice is expected to fail with the no-payment-method
            // message.
            invoice(ba, "F-NOPM", false);
            Invoice b = invoice(ba, "F-NOFEE", true);
            ct("ct_operation_manuelle", "id_bo", 101, "wallet_operation_id", line(b, "FRAISBO", tax, null, null).getId());
            // A second FRAISBO line with no manual operation row, so F-NOFEE fails although its
            // first FRAISBO line has one.
            line(b, "FRAISBO", tax, null, null);
            // ACCEPTEUR category with a billing account code lacking -CD or -EM, which yields no
            // client type.
            invoice(ba("ACC1", "ACCEPTEUR", "ACC1-BA", "Public"), "F-NOTYPE", true);
            // Dated after the cut-off passed below, so it gets no row at all: three error rows,
            // not four.
            invoice(ba, "F-LATER", true).setInvoiceDate(d("2999-01-01"));
            ct("ct_tax_bo", "pftvx_id", 7, "taxcodeclient", "TVA20");
        });
        var r = job(c -> bean.exportInvoices(c, new Date()));
        assertEquals(0, r.getNbItemsCorrectlyProcessed());
        assertEquals(3, r.getNbItemsProcessedWithError(), r.getReport());
        // Keyed by invoice number; toMap would throw on a duplicate number, so this also checks
        // one row per invoice.
        Map<Object, Map<String, Object>> byNum = rows("itf_oc_bo_factures").stream().collect(Collectors.toMap(m -> m.get("numero_facture"), m -> m));
        assertEquals(3, byNum.size());
        byNum.values().forEach(m -> {
            assertEquals(0, m.get("export_success"));
            assertNull(m.get("methpaiement"));
            assertNull(m.get("nblignesfraisbo"));
        });
        assertTrue(((String) byNum.get("F-NOPM").get("mess_erreur")).contains("pas de methode de paiement"));
        assertTrue(((String) byNum.get("F-NOFEE").get("mess_erreur")).contains("pas de frais manuel"));
        assertTrue(((String) byNum.get("F-NOTYPE").get("mess_erreur")).contains("type de client"));
        // Not even F-NOFEE's valid FRAISBO line is written, so a failed invoice leaves no detail
        // rows.
        assertTrue(rows("itf_oc_bo_fraisbo").isEmpty());
    }

    @Test
    void taxIndexRefusesOneCodeForTwoBoIds() {
        tx(() -> {
            invoice(ba("CUST1", "CLIENT_DIRECT", "CUST1-BA", "Public"), "F001", true);
            // TVA20 is given to pftvx_id 7 as a client code and to pftvx_id 8 as an emetteur code.
            ct("ct_tax_bo", "pftvx_id", 7, "taxcodeclient", "TVA20");
            ct("ct_tax_bo", "pftvx_id", 8, "taxcodeemetteur", "TVA20");
        });
        var r = job(c -> bean.exportInvoices(c, null));
        // The conflict counts as one error for the job and no invoice row is written.
        assertEquals(0, r.getNbItemsCorrectlyProcessed());
        assertEquals(1, r.getNbItemsProcessedWithError());
        assertTrue(r.getReport().contains("can't load the taxes"), r.getReport());
        assertTrue(rows("itf_oc_bo_factures").isEmpty());
    }
}
