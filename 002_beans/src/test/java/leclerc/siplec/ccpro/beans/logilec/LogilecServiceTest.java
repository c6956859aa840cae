/*
 * Checks LogilecService, which writes a flat EDI text file for an invoice, moves its detailed
 * statement PDF to the output directory and records the send in ct_export_logilec. The file root
 * is pointed at a JUnit temporary directory through the providers.rootDir system property, so each
 * test starts on empty directories. setUp seeds one public invoice F001 with a TRANSACTION line;
 * statements are empty PDF files whose name carries the invoice number. Both the batch path,
 * exportSelectedReady over an SQL selection, and the manual web-service path, exportManuel
 * answering with HTTP-style status codes, are covered.
 */
package leclerc.siplec.ccpro.beans.logilec;

import static leclerc.siplec.ccpro.beans.Rows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import leclerc.siplec.ccpro.utils.scripts.WSScript.WSContext;

import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.Tax;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogilecServiceTest {
    /**
     * Paths are relative to the file root; SQL selects every invoice id.
     */
    static final String IN = "sonic/import/bo/releves_detailles/in", OUT = "sonic/export/logilec/out", SQL = "select id from billing_invoice";
    @TempDir
    File tmp;
    LogilecService bean = bean(LogilecService.class);
    Invoice inv;

    @BeforeEach
    void setUp() throws Exception {
        clean();
        // Same property name as TransactionManagingService.ROOT_DIR_PROPERTY, read by requireDir
        // to place directories.
        System.setProperty("providers.rootDir", tmp.getPath());
        tx(() -> {
            provider();
            inv = invoice(ba("CUST1", "CLIENT_DIRECT", "CUST1-BA", "Public"), "F001", true);
            line(inv, "TRANSACTION", code(new Tax(), "TVA20"), null, null);
        });
    }

    /**
     * Creates the directory when missing, so listing it works before the service writes anything;
     * listFiles and list return null on a missing directory.
     */
    File dir(String d) {
        File f = new File(tmp, d);
        f.mkdirs();
        return f;
    }

    void pdf(String d, String n) throws Exception {
        // The invoice number sits in the fourth underscore-separated field of the name;
        // createNewFile returns false when the file already exists.
        assertTrue(new File(dir(d), "A_B_C_F001_" + n + ".pdf").createNewFile());
    }

    WSContext manuel(String num, int status, String msg) {
        WSContext ws = new WSContext();
        bean.exportManuel(ws, num);
        assertEquals(status, ws.getStatus(), "" + ws.getBody());
        // Concatenating with an empty string turns a null body into "null" instead of throwing.
        assertTrue(("" + ws.getBody()).contains(msg), "" + ws.getBody());
        return ws;
    }

    @Test
    void exportsInvoiceWithItsStatement() throws Exception {
        pdf(IN, "RCARTE_1");
        var r = job(c -> bean.exportSelectedReady(c, SQL, true));
        assertEquals(1, r.getNbItemsCorrectlyProcessed(), r.getReport());
        File[] txt = dir(OUT).listFiles((d, n) -> n.startsWith("F001_") && n.endsWith(".txt"));
        assertEquals(1, txt.length);
        assertTrue(new File(dir(OUT), "A_B_C_F001_RCARTE_1.pdf").exists());
        // The statement is moved, not copied: the input directory ends empty.
        assertEquals(0, dir(IN).list().length);
        String edi = Files.readString(txt[0].toPath(), StandardCharsets.ISO_8859_1);
        assertTrue(edi.startsWith("EF3000000000001") && edi.contains("A_B_C_F001_RCARTE_1.pdf"), edi);
        // Each slice begins at the line opening the SE or RE record, so the offsets below count
        // from the start of that record.
        String se = edi.substring(edi.indexOf("\nSE") + 1), re = edi.substring(edi.indexOf("\nRE") + 1);
        assertEquals("30001      00794            ", se.substring(427, 455));
        // The 28-character block found at 427 in the SE record must reappear at 322 in the RE
        // record, followed by BDFE.
        assertEquals(se.substring(427, 455) + "BDFE", re.substring(322, 354));
        assertEquals("FR ", re.substring(490, 493));
        var row = rows("ct_export_logilec").getFirst();
        assertEquals("ENVOYE", row.get("statut_envoi_logilec"));
        assertEquals(txt[0].getName(), row.get("nom_fichier_plat"));
        assertEquals(1L, find(Invoice.class, inv.getId()).getCfValue("cf_statut_edi"));
    }

    @Test
    void statementRequiredMissingOrDoubled() throws Exception {
        // With no statement the invoice counts as a warning, not an error, and no file, row or EDI
        // status is written.
        var r = job(c -> bean.exportSelectedReady(c, SQL, true));
        assertEquals(0, r.getNbItemsCorrectlyProcessed());
        assertEquals(1, r.getNbItemsProcessedWithWarning());
        assertTrue(r.getReport().contains("pas de relevé détaillé pour la facture F001"), r.getReport());
        assertEquals(0, dir(OUT).list().length);
        assertTrue(rows("ct_export_logilec").isEmpty());
        assertNull(find(Invoice.class, inv.getId()).getCfValue("cf_statut_edi"));

        pdf(IN, "RCARTE_1");
        pdf(IN, "RCARTE_2");
        r = job(c -> bean.exportSelectedReady(c, SQL, true));
        // Two statements for one invoice is an error: the row is kept with both statuses at ERREUR
        // and both PDFs stay in the input directory.
        assertEquals(1, r.getNbItemsProcessedWithError(), r.getReport());
        var row = rows("ct_export_logilec").getFirst();
        assertEquals("ERREUR", row.get("statut_envoi_logilec"));
        assertEquals("ERREUR", row.get("statut_di"));
        assertTrue(((String) row.get("message_erreur")).contains("plusieurs RCARTE trouvés 2"));
        assertEquals(0, dir(OUT).list().length);
        assertEquals(2, dir(IN).list().length);

        // With the third argument false the same invoice now exports, leaving three files in the
        // output directory.
        r = job(c -> bean.exportSelectedReady(c, SQL, false));
        assertEquals(1, r.getNbItemsCorrectlyProcessed(), r.getReport());
        assertEquals(3, dir(OUT).list().length);
    }

    @Test
    void exportManuelOfPublicInvoiceExportedToBO() throws Exception {
        // Marks the invoice as exported to BO; the statement sits in the archive directory here,
        // not the input one.
        ct("itf_oc_bo_factures", "facture_id", inv.getId(), "export_success", 1);
        pdf("sonic/export/logilec/archi", "RCARTE_1");
        manuel("F001", 200, "SUCCESS");
        assertEquals(2, dir(OUT).list().length);
        assertEquals("ENVOYE", rows("ct_export_logilec").getFirst().get("statut_envoi_logilec"));
    }

    @Test
    void exportManuelRefusals() {
        // Refusals in order: unknown number, no BO export row, no statement, then a non-public
        // category.
        manuel("NOPE", 404, "not found");
        manuel("F001", 400, "non EXPORTE au BO");
        ct("itf_oc_bo_factures", "facture_id", inv.getId(), "export_success", 1);
        manuel("F001", 400, "élément manquant");
        tx(() -> {
            Invoice f2 = invoice(ba("CUST2", "CLIENT_DIRECT", "CUST2-BA", "Prive"), "F002", true);
            ct("itf_oc_bo_factures", "facture_id", f2.getId(), "export_success", 1);
        });
        manuel("F002", 500, "catégorie non public");
        // Relies on F002 having id 2; its cf_statut_edi is set to 2 by the refusal.
        assertEquals(2L, find(Invoice.class, 2L).getCfValue("cf_statut_edi"));
        assertEquals(0, dir(OUT).list().length);
        assertTrue(rows("ct_export_logilec").isEmpty());
    }
}
