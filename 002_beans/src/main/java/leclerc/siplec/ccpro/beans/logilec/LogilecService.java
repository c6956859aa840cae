/*
 * Exports invoices as EDI flat files and moves their detailed PDF statements into an output
 * directory. A batch job path (exportSelectedReady) and a web-service path (exportManuel) both
 * resolve working directories through makeDirs and then call exportInvoice. exportInvoice finds
 * the matching statements, writes the EDI file through exportFile, moves the PDFs, records the
 * outcome with exportCT and sets the invoice's export status custom field. The directory fields
 * are shared state set by makeDirs, so every export path must call makeDirs first.
 */
package leclerc.siplec.ccpro.beans.logilec;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionManagement;
import jakarta.ejb.TransactionManagementType;
import jakarta.inject.Inject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import leclerc.siplec.ccpro.beans.utils.TransactionManagingService;
import leclerc.siplec.ccpro.utils.edi.EdiUtils;
import leclerc.siplec.ccpro.utils.scripts.HandlingResult;
import leclerc.siplec.ccpro.utils.scripts.JobScript;
import leclerc.siplec.ccpro.utils.scripts.WSScript;

import org.apache.commons.collections4.ListUtils;
import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.crm.Customer;
import org.cyberix.service.billing.impl.InvoiceLineService;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.billing.impl.article.AccountingArticleService;
import org.cyberix.service.custom.CustomTableService;

/**
 * Uses bean-managed transactions and relies on the inherited exec and execOnEntity helpers,
 * entityManager, providerService and log.
 */
@Stateless
@TransactionManagement(TransactionManagementType.BEAN)
public class LogilecService extends TransactionManagingService {

    /**
     * Invoice custom field holding the export status: 1 once exportInvoice has run, 2 when
     * exportManuel rejects a non-public customer.
     */
    private static final String CF_STATUT_LOGILEC = "cf_statut_edi";
    private static final String CF_CUS_PUB_PRIVE = "cf_cus_pub_prive";

    /**
     * Relative paths passed to requireDir; the in subfolder holds statements waiting for export.
     */
    private static final String REP_RELEVE_DETAILLE = "sonic/import/bo/releves_detailles";
    private static final String REP_RESULT_ROOT = "sonic/export/logilec";

    @Inject
    AccountingArticleService accountingArticleService;
    @Inject
    CustomTableService customTableService;
    @Inject
    InvoiceLineService invoiceLineService;
    @Inject
    InvoiceService invoiceService;

    /**
     * Filled by makeDirs on every export call; null until then, or when requireDir returns null.
     */
    File   dir_releves = null;
    File   dir_releves_in = null;
    File   dir_result = null;
    File   dir_result_in_process = null;
    File   dir_result_out = null;
    File   dir_result_archi = null;

    /**
     * Returns false when the statements input directory, the in_process directory or the out
     * directory could not be obtained; archi may stay null without failing. onError is handed on
     * to each requireDir call.
     */
    protected boolean makeDirs(Consumer<String> onError) {
       dir_releves  = requireDir(REP_RELEVE_DETAILLE,onError);
       if ( dir_releves != null ) {
           dir_releves_in = requireDir(dir_releves,"in",onError);
       }
       dir_result = requireDir(REP_RESULT_ROOT,onError);
       if ( dir_result != null ) {
           dir_result_in_process = requireDir(dir_result,"in_process",onError);
           dir_result_out        = requireDir(dir_result,"out",onError);
           dir_result_archi      = requireDir(dir_result,"archi",onError);
       }
       if ( dir_releves_in == null || dir_result_in_process==null || dir_result_out==null) {
           return false;
       }
       return true;

    }

    /**
     * mark an invoice exported
     */
    protected HandlingResult exportInvoice(Invoice invoice, List<String> warnings, boolean releveRequis, List<File> releves_dirs) {
        HandlingResult result = HandlingResult.SUCCESS;
        // Reloads the invoice by id so the custom field update below works on the stored entity
        // rather than the caller's instance.
        invoice = invoiceService.findById(invoice.getId());
        // find the detailed statements of the invoice
        Invoice invoiceRef = invoice;
        // A statement matches when its name has at least three underscore-separated parts, then
        // the invoice number, then two more parts, ending in .pdf; for invoice F1,
        // A_B_C_F1_RCARTE_X.pdf matches.
        List<File> releves = releves_dirs.stream()
                .flatMap(d -> Stream.of(d.listFiles()))
                .filter(file ->
                        file.isFile()
                                && file.getName().matches(".+_.+_.+_" + invoiceRef.getInvoiceNumber() + "_.+_.+\\.pdf"))
                .collect(Collectors.toList());
        // RCARTE statements are the subset whose part right after the invoice number is RCARTE;
        // only they decide whether a required statement is present.
        List<File> releves_rcartes = releves.stream()
                .filter(f ->
                        f.getName().matches(".+_.+_.+_" + invoiceRef.getInvoiceNumber() + "_RCARTE_.+\\.pdf"))
                .collect(Collectors.toList());
        // When a statement is required and none is found, the method returns SKIP right away:
        // nothing is written, no table row is created and the status field is left unchanged. More
        // than one RCARTE gives an error, which skips the file export but is still recorded below.
        if (releveRequis) {
            if (releves_rcartes.size() < 1) {
                warnings.add("WARN:pas de relevé détaillé pour la facture " + invoice.getInvoiceNumber());
                for (File d : releves_dirs) {
                    log.warn(invoice.getInvoiceNumber() + " : searching in " + d);
                }
                return HandlingResult.SKIP;
            } else if (releves_rcartes.size() > 1) {
                result = HandlingResult.error("plusieurs RCARTE trouvés " + releves_rcartes.size() + " : "
                        + releves_rcartes.stream()
                        .map(file -> file.getAbsolutePath())
                        .collect(Collectors.joining(":")));
            }
        }
        // All matched statement names joined with ';' go into the EDI content and the tracking
        // row, whatever happens next.
        String nomReleves=releves.stream()
                .map(f -> f.getName())
                .collect(Collectors.joining(";"));
        // One-element array used as an output parameter; exportFile puts the created EDI file in
        // it on success.
        File[] fichierEdi=new File[1];

        if ( result.isSuccess() ) result = exportFile(invoice,nomReleves,fichierEdi);
        // move
        if (result.isSuccess()) {

            // Statements are moved only after the EDI file was written; the first failed move
            // stops the loop and turns the result into an error.
            for (File releve : releves) {
                File destFile = new File(dir_result_out, releve.getName());
                // A statement already in the out directory, which exportManuel also searches, is
                // left where it is.
                if (destFile.equals(releve)) {
                    continue;
                } else {
                    if (destFile.exists()) {
                        if (!destFile.delete()) {
                            result = HandlingResult.error("impossible de supprimer le fichier " + destFile.getAbsolutePath());
                            break;
                        }
                    }
                    // Each statement goes to in_process first and is then renamed into out; an
                    // existing file of the same name in out is deleted beforehand.
                    File tmpFile = new File(dir_result_in_process, releve.getName());
                    try {
                        Files.move(releve.toPath(),
                                tmpFile.toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                        if (!tmpFile.renameTo(destFile)) {
                            result = HandlingResult.error("impossible de déplacer le fichier " + releve.getAbsolutePath() + " vers le répertoire " + dir_result_out.getAbsolutePath());
                            break;
                        }
                    } catch (IOException e) {
                        log.error("for source file " + releve, e);
                        result = HandlingResult.error("impossible de déplacer le fichier " + releve.getAbsolutePath() + " vers le répertoire " + dir_result_out.getAbsolutePath());
                        break;
                    }
                }
            }
        }
        // Runs for both success and error results, so a failure in the moves records an ERREUR row
        // even though the EDI file is already in out.
        exportCT(invoice,fichierEdi[0],result,nomReleves);
        // Status 1 is set whether the result is a success or an error.
        invoice.setCfValue(CF_STATUT_LOGILEC, 1L);
        invoiceService.update(invoice);
        return result;
    }

    /**
     * Minute precision: the EDI file name is the invoice number, '_', a 12-digit timestamp and
     * .txt.
     */
    private static final DateTimeFormatter FILE_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    /**
     * The placeholders &linetype_ and &invid_ are filled in by releveRequired; the query counts
     * the invoice lines whose accounting article line type is TRANSACTION.
     */
    private static final String COUNTTRANSACTION_QUERY = """
            select
                count(*) count
            from
                billing_invoice inv
                join billing_invoice_line il on il.invoice_id=inv.id
                join billing_accounting_article baa on il.accounting_article_id = baa.id
            where
                &linetype_='TRANSACTION'
                and inv.id =&invid_""";

    /**
     * write an exported invoice in local file
     * @param fichierEdi output parameter that will contain the newly created EDI file
     */
    protected HandlingResult exportFile(Invoice invoice,String nomsFichiers,File[] fichierEdi){
        StringBuilder sb =new StringBuilder();
        // exportEdi fills sb and returns an error message, or null when the content was built.
        String error=EdiUtils.exportEdi(sb,invoice,providerService.getProvider(),nomsFichiers);
        if ( error != null ) return HandlingResult.error(invoice.getInvoiceNumber()+" : "+error);
        String fileName= invoice.getInvoiceNumber()+"_"+ FILE_DATE_FORMAT.format(LocalDateTime.now())+".txt";
        File tempFile=new File(dir_result_in_process,fileName);
        if ( tempFile.exists()) return HandlingResult.error(invoice.getInvoiceNumber()+" : Fichier déjà existant : "+tempFile.getAbsolutePath());
        // Written in ISO-8859-15 to in_process first, so the file shows up in out only after it is
        // fully written.
        try (FileWriter fw=new FileWriter(tempFile,Charset.forName("ISO-8859-15"))) {
            fw.write(sb.toString());
        } catch (IOException e) {
            return HandlingResult.error(invoice.getInvoiceNumber()+" : Pendant écriture de "+tempFile.getAbsolutePath()+" : "+e.getMessage());
        }
        File target=new File(dir_result_out,fileName);
        // On a failed rename the temporary file stays in in_process and fichierEdi is left unset.
        if (!tempFile.renameTo(target)){
            return HandlingResult.error(invoice.getInvoiceNumber()+" : Impossible de déplacer "+tempFile.getAbsolutePath()+ " vers "+ dir_result_out.getAbsolutePath());
        }
        fichierEdi[0]=target;
        return HandlingResult.SUCCESS;
    }

    protected void exportCT(Invoice invoice,File fileEdi,HandlingResult result,String nomsFichiers) {
        Map<String,Object> entry = new HashMap<>();
        // Compares by identity with the SUCCESS constant; exportFile and exportInvoice return that
        // constant on success, so fileEdi is set in this branch.
        if ( result == HandlingResult.SUCCESS ) {
            entry.put("num_facture", invoice.getInvoiceNumber());
            entry.put("nom_fichier_plat", fileEdi.getName());
            entry.put("noms_releves", nomsFichiers);
            entry.put("date_creation_facture", invoice.getInvoiceDate());
            entry.put("date_creation_fichier", new Date());
            entry.put("statut_envoi_logilec", "ENVOYE");
            entry.put("message_erreur", null);
            entry.put("statut_di", "A_ENVOYER");
        } else {
            entry.put("num_facture", invoice.getInvoiceNumber());
            entry.put("nom_fichier_plat", null);
            entry.put("noms_releves", nomsFichiers);
            entry.put("date_creation_facture", invoice.getInvoiceDate());
            entry.put("date_creation_fichier", new Date());
            entry.put("statut_envoi_logilec", "ERREUR");
            entry.put("message_erreur", result.error);
            entry.put("statut_di", "ERREUR");
       }
        // One row is appended per export attempt that was not skipped.
        customTableService.create("ct_export_logilec", entry);
    }

    /**
     * exporte les factures selectionnees par la requete, par lots,
     * avec releves requis ou optionnels
     * @param querySelectInv
     */

    public void exportSelectedReady(JobScript.JobContext jobContext, String querySelectInv,boolean requireReleves){
        // Stops before any export when makeDirs fails; its errors are reported as KO on the job.
        if ( ! makeDirs(jobContext::reportKO) ) return;
        List<Number> toexport = findExportableInvoices(jobContext, querySelectInv);
        Map<String,Object> filters = new HashMap<>();
        // The ids are split into batches of 1000, each passed as an 'inList id' filter; the same
        // filters map is reused and its single key is replaced on each pass.
        int partitionSize=1000;
        for(List<Number> l : ListUtils.partition(toexport,partitionSize)) {
            filters.put("inList id",l);
            execOnEntity(jobContext, invoiceService, filters,
                    requireReleves ? this::exportRelevesRequired : this::exportRelevesOption,
                    partitionSize, null);
        }
    }

    /**
     * exec query to find invoices to export, report if error
     * @param jobContext
     * @param querySelectInv
     * @return
     */
    protected List<Number> findExportableInvoices(JobScript.JobContext jobContext, String querySelectInv) {
        List<Number> toexport = new ArrayList<>();
        exec(() -> {
            // The query must return one numeric column of invoice ids; each is stored as a Long.
            // The second lambda given to exec reports the exception message as KO.
            List<? extends Number> toadd = entityManager.createNativeQuery(querySelectInv).getResultList();
            for(Number n : toadd) toexport.add(n.longValue());
        }, ex -> jobContext.reportKO(ex.getMessage()));
        log.debug("invoices to export " + toexport);
        return toexport;
    }

    // handling for export with releve either required or optional
    protected HandlingResult exportReady (JobScript.JobContext jobContext, Invoice invoice, boolean releveRequired){
        HandlingResult result = HandlingResult.SUCCESS;
        List<String> warnings = new ArrayList<>();
        // Batch exports search only the statements input directory.
        result = exportInvoice(invoice,warnings,releveRequired,List.of(dir_releves_in));
        for(String warning : warnings) jobContext.reportWARN(warning);
        return result;
    }

    // handling for export with releve required
    protected HandlingResult exportRelevesRequired(JobScript.JobContext jobContext, Invoice invoice){
        // Used as the per-invoice handler in exportSelectedReady when statements are required.
        return exportReady(jobContext, invoice, true);
    }

    protected HandlingResult exportRelevesOption(JobScript.JobContext jobContext,Invoice invoice){
        return exportReady(jobContext, invoice, false);
    }

    protected boolean releveRequired (Invoice inv){
        // Invoices of type ADJ never need a statement; the others need one when they have at least
        // one TRANSACTION line.
        if ( "ADJ".equals(inv.getInvoiceType().getCode()) ) return false;
        // Oracle reads the JSON line type with json_value, other dialects with JSON operators.
        // quoteReplacement is needed because replaceAll would read the '$' in the Oracle
        // expression as a group reference.
        String query= COUNTTRANSACTION_QUERY.replaceAll("&invid_",""+inv.getId())
                .replaceAll("&linetype_",
        entityManager.getEntityManagerFactory().getProperties().get("hibernate.dialect").toString().contains("oracle")
        ? Matcher.quoteReplacement("json_value(baa.cf_values, '$.cf_line_type[0].string')") : "baa.cf_values->'cf_line_type'->0->>'string'");
        return ((Number) entityManager.createNativeQuery(query).getSingleResult()).intValue() > 0;
    }

    public void exportManuel(WSScript.WSContext wsContext, String invoiceCode) {
        // Errors are sent back through wsContext as portal statuses: 500 for directories, internal
        // errors and non-public customers, 404 for an unknown invoice, 400 when not exported to
        // the BO or when a required statement is missing.
        exec(() -> {
            if ( ! makeDirs(s -> wsContext.setPortalError(500, s)) ) return;
            Map<String, Object> filter = new HashMap<>();
            filter.put("invoiceNumber", invoiceCode);
            List<Invoice> invoiceList = invoiceService.list(new PaginationConfiguration(filter));
            // Exactly one invoice must match the number; zero or several both give 404.
            if (invoiceList.size() != 1) {
                wsContext.setPortalError(404, "Invoice " + invoiceCode + " not found ");
                return;
            }
            Invoice invoice = invoiceList.get(0);
            // The invoice must have exactly one successful row in itf_oc_bo_factures before it can
            // be exported here.
            boolean invoiceExportedBO = customTableService.count("itf_oc_bo_factures",
                    new PaginationConfiguration(Map.of("facture_id", invoice.getId(), "export_success", 1))) == 1L;
            if ( ! invoiceExportedBO ) {
                wsContext.setPortalError(400, "Facture " + invoiceCode + " non EXPORTE au BO");
                return;
            }
            Customer customer = invoice.getBillingAccount().getCustomerAccount().getCustomer();
            String compteCategorie = (String) customer.getCfValue(CF_CUS_PUB_PRIVE);

           // Only customers whose category field equals Public are exported; the others get status
           // 2, and the response shows the invoice's custom fields.
           if ( ! "Public".equals(compteCategorie) ) {
               invoice.setCfValue(CF_STATUT_LOGILEC,2L);
               invoiceService.update(invoice);
               wsContext.setPortalError(500, invoice.getInvoiceNumber() + " : catégorie non public : skip, cf=" + invoice.getCfValues().asJson());
               return;
           }
            List<String> warnings = new ArrayList<>();
            // Unlike the batch path, this also searches out and archi, so an invoice can be
            // exported again after its statements have been moved; statements found in archi are
            // moved to out.
            HandlingResult res = exportInvoice(invoice, warnings,releveRequired(invoice),List.of(dir_releves_in,dir_result_out,dir_result_archi));
            for (String war : warnings) log.warn(war);
            if (res.isError()) {
                log.error(res.error);
                wsContext.setPortalError(500, res.error);
                return;
            }
            if (res.isSkip()) {
                wsContext.setPortalError(400,"élément manquant pour facture "+invoiceCode);
                return;
            }
            // On success the response holds the result type and the warnings, which are also
            // logged above.
            wsContext.setPortalResponse(WSScript.WSContext.PortalResult.success(200)
                    .addField("message", "resultat : "+res.type+" warnings : "+warnings));
        });
    }
}
