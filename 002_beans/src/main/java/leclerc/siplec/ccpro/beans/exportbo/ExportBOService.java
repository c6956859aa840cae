/*
 * Exports validated invoices that have not been exported yet into interface tables, one run per
 * job. initValues first loads the tax-code-to-id index and the list of invoice ids, capped at
 * 1000. exportInvoices then hands each invoice to exportFacture. That method splits the invoice
 * lines by the article's line-type custom field and writes fee, service and transaction-detail
 * rows for each group. It stops at the first failing group and always ends with one summary row
 * per invoice, recording success or the error message. The bean keeps the tax index and the id
 * list in fields between initValues and the per-invoice calls.
 */
package leclerc.siplec.ccpro.beans.exportbo;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionManagement;
import jakarta.ejb.TransactionManagementType;
import jakarta.inject.Inject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import leclerc.siplec.ccpro.beans.utils.TransactionManagingService;
import leclerc.siplec.ccpro.utils.exportbo.ExportFactureEntry;
import leclerc.siplec.ccpro.utils.mediation.OperationManuelle;
import leclerc.siplec.ccpro.utils.mediation.TransactionDetail;
import leclerc.siplec.ccpro.utils.scripts.HandlingResult;
import leclerc.siplec.ccpro.utils.scripts.JobScript;
import leclerc.siplec.ccpro.utils.tax.DetailsTax;

import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.rating.EDR;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.billing.impl.WalletOperationService;
import org.cyberix.service.custom.CustomTableService;

@Stateless
@TransactionManagement(TransactionManagementType.BEAN)
public class ExportBOService extends TransactionManagingService {
    /**
     * Custom field read on each line's accounting article; its value, turned into a string, is the
     * key that groups the lines into FRAISBO, FRAISOC, PRESTATION or TRANSACTION.
     */
    protected static final String CF_ART_LINETYPE = "cf_line_type";

    /**
     * Selects invoices in VALIDATED status whose id does not yet appear as facture_id in
     * itf_oc_bo_factures. An invoice already listed there is not picked up by later runs.
     */
    public final static String QUERY_INVOICES_TOEXPORT="select\n" +
            "    id\n" +
            "from \n" +
            "    billing_invoice\n" +
            "where \n" +
            "    id not in (select facture_id from itf_oc_bo_factures) \n" +
            "    and status='"+ InvoiceStatusEnum.VALIDATED.name()+"'";

    @Inject
    protected InvoiceService invoiceService;
    @Inject
    protected CustomTableService customTableService;
    @Inject
    protected WalletOperationService walletOperationService;

    /**
     * Filled by initValues and read by exportFraisOC and exportFraisPrestation to turn a tax code
     * into its id. It stays null until initValues succeeds once.
     */
    protected Map<String, BigInteger> taxCode2Id=null;
    /**
     * Ids to process in the current run. initValues refills this same list object in place and
     * exportInvoices empties it afterwards, so it is only populated during a run.
     */
    protected List<Number> toexport=new ArrayList<>();

    /**
     * Builds the entity filters and runs exportFacture once per invoice through execOnEntity, with
     * initValues as the setup callback.
     */
    public void exportInvoices(JobScript.JobContext jobContext, Date date_exec) {
        int saveEvery = 1; // une transaction ?
        Map<String, Object> filters = new HashMap<>();
        // The filter holds the toexport list object itself rather than a copy of its current
        // contents. Because initValues clears and refills that same object instead of assigning a
        // new list, the ids it adds are the ones this filter holds.
        filters.put("inList id", toexport);
        if(date_exec!=null){
            // The invoice-date filter is added only when an execution date is given; with null,
            // only the id list restricts the invoices.
            filters.put("toRange invoiceDate", date_exec);
        }

        execOnEntity(jobContext, invoiceService, filters, (c, i) -> exportFacture(c, i, date_exec), saveEvery, this::initValues);
        // Empties the id list after the run so that ids from this run do not remain in the bean.
        toexport.clear();
    }

    /**
     * Setup step for a run. It returns false and reports KO when the tax index cannot be loaded,
     * leaving taxCode2Id with its previous value. Otherwise it stores the new index and reloads at
     * most 1000 pending invoice ids.
     */
    protected boolean initValues(JobScript.JobContext jobContext) {
        // index des taxes
        Map<String, BigInteger> store = new HashMap<>();
        String error = DetailsTax.storeCode2Id(customTableService, store);
        if (error != null) {
            log.info("tax error");
            jobContext.reportKO("can't load the taxes 2 code reverse index : " + error);
            return false;
        }
        log.info("tax ok : "+store);
        // The index is assigned only after a load with no error, so a failed load never replaces a
        // working map with a partial one.
        taxCode2Id = store;
        // liste des IDs
        toexport.clear();
        List<? extends Number> toadd = entityManager.createNativeQuery(QUERY_INVOICES_TOEXPORT).getResultList();
        // Reports a warning when the query returns 1000 rows or more. For example, 1500 ids give a
        // warning, and only the first 1000 in result order are kept.
        if(toadd.size()>=1000) {
            jobContext.reportWARN(toadd.size() + " invoices : only the first 1000 will be added");
        }
        for (Number n : toadd) {
            if (toexport.size() < 1000) {
                // Ids are stored as Long whatever numeric type the native query returns, matching
                // the Long id expected by exportFacture(context, Long, Date).
                toexport.add(n.longValue());
            }
        }
        return true;
    }

    /**
     * Client kinds, each matched by customer category code and billing-account code suffix. Both
     * values of a constant must match.
     */
    public enum TYPE_CLIENT{
        ACCEPTEUR_CD("ACCEPTEUR", "-CD"),
        ACCEPTEUR_EM("ACCEPTEUR", "-EM"),
        CLIENT_DIRECT(Set.of("CLIENT_DIRECT", "GROUPE", "PARTENAIRE"), ""),
        CLIENT_EMETTEUR("EMETTEUR", "");

        public final Set<String> clientCatCodes;
        public final String baCodeSuffix;

        TYPE_CLIENT(Set<String> clientCatCodes, String baCodeSuffix) {
            this.clientCatCodes = clientCatCodes;
            // A null suffix becomes "", and endsWith("") is true for any string, so that constant
            // then accepts any billing-account code in its categories.
            this.baCodeSuffix = baCodeSuffix==null?"":baCodeSuffix;
        }
        TYPE_CLIENT(String clientCatCode, String baCodeSuffix) {
            this(Set.of(clientCatCode), baCodeSuffix);
        }

        public boolean accept(String catCode, String baCode){
            // Example: category ACCEPTEUR with billing-account code "X-EM" fails ACCEPTEUR_CD on
            // the suffix and matches ACCEPTEUR_EM. The same category with code "X" matches no
            // constant.
            return clientCatCodes.contains(catCode) && baCode.endsWith(baCodeSuffix);
        }

        public static TYPE_CLIENT from(Invoice invoice){
            String catCode = invoice.getBillingAccount().getCustomerAccount().getCustomer().getCustomerCategory().getCode();
            String baCode = invoice.getBillingAccount().getCode();
            // Constants are tested in declaration order and the first match wins; null means no
            // constant accepted the pair, which exportFacture turns into an error.
            return Stream.of(TYPE_CLIENT.values()).filter(t -> t.accept(catCode, baCode)).findFirst().orElse(null);
        }
    }

    /**
     * Loads the invoice by id and delegates to the Invoice overload.
     */
    protected HandlingResult exportFacture(JobScript.JobContext context, Long invoiceId, Date now) {
        return exportFacture(context, invoiceService.findById(invoiceId), now);
    }

    /**
     * Checks run in a fixed order: client type, then payment method, then the FRAISBO, FRAISOC,
     * PRESTATION and TRANSACTION groups. Each check runs only while no error has been recorded, so
     * the first failure stops everything after it. The summary row is written in every case.
     */
    protected HandlingResult exportFacture(JobScript.JobContext context, Invoice invoice, Date now) {
        HandlingResult ret = HandlingResult.SUCCESS;

        // A missing line-type value groups under the string "null". Lines under that key or any
        // key other than the four handled below are not exported and do not appear in the summary
        // counts.
        Map<String, List<InvoiceLine>> groupedInvoices = invoice.getInvoiceLines().stream().collect(Collectors.groupingBy(line -> String.valueOf(line.getAccountingArticle().getCfValue(CF_ART_LINETYPE))));

        TYPE_CLIENT type = TYPE_CLIENT.from(invoice);
        if(type==null){
            ret = HandlingResult.error("facture " + invoice.getInvoiceNumber() + " : impossible de déterminer le type de client pour le BA " + invoice.getBillingAccount().getCode());
        }
        // Rejects an invoice whose payment method, payment type or type name is missing. This
        // guarantees that writeExportFacture can read the payment type whenever the export
        // succeeded.
        if(ret.error==null && (invoice.getPaymentMethod()==null || invoice.getPaymentMethod().getPaymentType()==null || invoice.getPaymentMethod().getPaymentType().name()==null)){
            ret = HandlingResult.error("facture "+invoice.getInvoiceNumber()+" : pas de methode de paiement", "METHOD_PAIEMENT_MANQUANT");
        }
        if(ret.error==null) for(InvoiceLine line : groupedInvoices.getOrDefault("FRAISBO", Collections.emptyList())){
            HandlingResult res = exportFraisBO(invoice, line);
            if(res.error!=null){
                ret = res;
                break;
            }
        }
        if(ret.error==null) for(InvoiceLine line : groupedInvoices.getOrDefault("FRAISOC", Collections.emptyList())){
            HandlingResult res = exportFraisOC(invoice, line);
            if(res.error!=null){
                ret = res;
                break;
            }
        }
        if(ret.error==null) for(InvoiceLine line : groupedInvoices.getOrDefault("PRESTATION", Collections.emptyList())){
            HandlingResult res = exportFraisPrestation(invoice, line);
            if(res.error!=null){
                ret = res;
                break;
            }
        }
        if(ret.error==null) for(InvoiceLine line : groupedInvoices.getOrDefault("TRANSACTION", Collections.emptyList())){
            // The client type is passed on because it selects which detail lookup is used and
            // which status fields are updated.
            HandlingResult res = exportFraisDetail(invoice, line, type);
            if(res.error!=null){
                ret = res;
                break;
            }
        }
        if(ret.error!=null){
            // On error, resetPoint is called before the summary row is written, so that row,
            // carrying the error message, is saved after it.
            resetPoint(context);
        }

        // Success means the result type is not ERROR; the error text, possibly null, is stored as
        // the message.
        writeExportFacture(context, invoice, type, now, groupedInvoices, ret.type!=HandlingResult.ResultType.ERROR, ret.error);
        return ret;
    }

    /**
     * Writes the single summary row for an invoice. It holds dates, amounts, ids and the client
     * type, plus, only on success, the payment method and line counts per group.
     */
    protected void writeExportFacture(JobScript.JobContext context, Invoice invoice, TYPE_CLIENT type,
                                      Date executionDate, Map<String, List<InvoiceLine>> groupedInvoices, boolean success, String message_erreur) {
        ExportFactureEntry entry = new ExportFactureEntry(customTableService, new HashMap<>());
        entry.dt_synchro_oc(executionDate);
        entry.dtemi(invoice.getInvoiceDate());
        entry.dtperdeb(invoice.getStartDate());
        entry.dtperfin(invoice.getEndDate());
        entry.export_success(success);
        entry.facture_id(BigInteger.valueOf(invoice.getId()));
        // The cancelled-invoice reference is kept only when the custom field holds a Number; any
        // other value, including null, leaves it null.
        entry.idannulation(invoice.getCfValue("cf_id_facture_annulee") instanceof Number n ? BigInteger.valueOf(n.longValue()) : null);
        // Read only on success because a failed invoice may have no payment method; the payment
        // type name must match a METH_PAIMENT constant.
        if(success) entry.methpaiement(ExportFactureEntry.METH_PAIMENT.valueOf(invoice.getPaymentMethod().getPaymentType().name()));
        entry.mess_erreur(message_erreur);
        entry.montant_ht(invoice.getAmountWithoutTax());
        entry.montant_ttc(invoice.getAmountWithTax());
        entry.montant_tva(invoice.getAmountTax());
        // Counts are invoice lines per group, not created rows. A FRAISOC line of quantity 3
        // counts once here but yields three rows in exportFraisOC.
        if(success) entry.nblignesfraisoc(BigInteger.valueOf(groupedInvoices.getOrDefault("FRAISOC", Collections.emptyList()).size()));
        if(success) entry.nblignesfraisbo(BigInteger.valueOf(groupedInvoices.getOrDefault("FRAISBO", Collections.emptyList()).size()));
        if(success) entry.nblignesdet(BigInteger.valueOf(groupedInvoices.getOrDefault("TRANSACTION", Collections.emptyList()).size()));
        if(success) entry.nblignesprestation(BigInteger.valueOf(groupedInvoices.getOrDefault("PRESTATION", Collections.emptyList()).size()));
        entry.numero_facture(invoice.getInvoiceNumber());
        // type client
        if(type!=null) {
            switch (type) {
                // Acceptor types store the customer code as accept_panonceau; direct and issuer
                // clients store it as contrat_code.
                case ACCEPTEUR_CD, ACCEPTEUR_EM -> entry.accept_panonceau(invoice.getBillingAccount().getCustomerAccount().getCustomer().getCode());
                case CLIENT_DIRECT, CLIENT_EMETTEUR -> entry.contrat_code(invoice.getBillingAccount().getCustomerAccount().getCustomer().getCode());
                default -> throw new UnsupportedOperationException("case not handled "+type);
            }
            switch (type){
                // The -CD acceptor and direct clients map to SNRG, while the -EM acceptor and
                // issuers map to SUDC.
                case ACCEPTEUR_CD, CLIENT_DIRECT -> entry.type_client(ExportFactureEntry.TYPECLIENT.SNRG);
                case ACCEPTEUR_EM, CLIENT_EMETTEUR -> entry.type_client(ExportFactureEntry.TYPECLIENT.SUDC);
                default -> throw new UnsupportedOperationException("case not handled "+type);
            }
        }
        entry.save();
    }

    /**
     * Creates one itf_oc_bo_fraisbo row per wallet operation behind the line. It returns an error
     * at the first operation without a matching manual fee, leaving earlier rows already created.
     */
    protected HandlingResult exportFraisBO(Invoice invoice, InvoiceLine invoiceLine) {
        for(RatedTransaction rt : invoiceLine.getRatedTransactions()){
            for(WalletOperation walletOperation : walletOperationService.listByRatedTransactionId(rt.getId())){
                // chercher le frais
                OperationManuelle fe = OperationManuelle.findByWalletOperation(customTableService, walletOperation);
                if(fe==null){
                    return HandlingResult.error("facture "+invoice.getInvoiceNumber()+" , WO "+walletOperation.getId()+" : pas de frais manuel correspondant dans la table", "FRAISBO_CT_MANQUANT");
                }
                // ajouté
                Map<String, Object> entry = new HashMap<>();
                entry.put("ID_BO", fe.id_bo());
                entry.put("FACTURE_ID", BigInteger.valueOf(invoice.getId()));
                customTableService.create("itf_oc_bo_fraisbo", entry);
            }
        }
        return HandlingResult.SUCCESS;
    }

    /**
     * For each wallet operation it needs both a matching manual fee and a known tax id, or it
     * returns an error code. It then writes one row per unit of the fee quantity.
     */
    protected HandlingResult exportFraisOC(Invoice invoice, InvoiceLine invoiceLine) {
        for(RatedTransaction rt : invoiceLine.getRatedTransactions()){
            for(WalletOperation walletOperation : walletOperationService.listByRatedTransactionId(rt.getId())) {
                // chercher le frais
                OperationManuelle frais = OperationManuelle.findByWalletOperation(customTableService, walletOperation);
                if(frais==null){
                    return HandlingResult.error("facture "+invoice.getInvoiceNumber()+" , WO "+walletOperation.getId()+" : pas de frais manuel correspondant dans la table", "FRAISOC_CT_MANQUANT");
                }
                // tax id
                BigInteger taxID = taxCode2Id.get(walletOperation.getTax().getCode());
                if(taxID==null){
                    return HandlingResult.error("facture "+invoice.getInvoiceNumber()+" , WO "+walletOperation.getId()+" : impossible de déterminer l'id de tax BO depuis le code tax "+walletOperation.getTax().getCode(), "FRAISOC_TAX_MANQUANT");
                }
                // ajouté les quantités
                Map<String, Object> entry = new HashMap<>();
                entry.put("ID_FRAIS_OC", frais.id());
                entry.put("FACTURE_ID", BigInteger.valueOf(invoice.getId()));
                entry.put("FRAIS_DATE", frais.date_application());
                entry.put("MONTANT_HT", walletOperation.getUnitAmountWithoutTax());
                entry.put("MONTANT_TTC", walletOperation.getUnitAmountWithTax());
                entry.put("TAUX_TVA_ID", taxID);
                entry.put("LIBELLE_FRAIS", walletOperation.getDescription());
                // The same map is created once per unit. For example, a quantity of 3 gives three
                // identical rows with unit amounts, and a quantity of 0 gives none.
                for(long l=0; l<frais.quantity().longValue(); l++) {
                    customTableService.create("itf_oc_bo_fraisoc", entry);
                }
            }
        }
        return HandlingResult.SUCCESS;
    }

    /**
     * Writes one itf_oc_bo_prestations row per wallet operation of each rated transaction. A rated
     * transaction with no wallet operation is an error.
     */
    protected HandlingResult exportFraisPrestation(Invoice invoice, InvoiceLine line) {
        for(RatedTransaction rt : line.getRatedTransactions()) {
            List<WalletOperation> wos = walletOperationService.listByRatedTransactionId(rt.getId());
            if(wos.size()<1){
                return HandlingResult.error("facture "+invoice.getInvoiceNumber()+" , RT "+rt.getId()+" : impossible de déterminer la WO", "PRESTA_WO_MANQUANT");
            }
            for (WalletOperation wo : walletOperationService.listByRatedTransactionId(rt.getId())) {
                // tax id
                BigInteger taxID = taxCode2Id.get(wo.getTax().getCode());
                if (taxID == null) {
                    return HandlingResult.error("facture " + invoice.getInvoiceNumber() + " , WO " + wo.getId() + " : impossible de déterminer l'id de tax BO depuis le code tax " + wo.getTax().getCode(), "PRESTA_TAX_MANQUANT");
                }
                // insertion
                Map<String, Object> entry = new HashMap<>();
                // Contract and POR codes come from custom fields on the operation's subscription;
                // the description and product id come from the invoice line and its article.
                entry.put("CONCA_CODE", wo.getSubscription().getCfValue("cf_id_contrat_carte"));
                entry.put("FACTURE_ID", BigInteger.valueOf(invoice.getId()));
                entry.put("FACT_DESC", line.getLabel());
                String codeProduit = line.getAccountingArticle().getAnalyticCode3();
                // Only an all-digit analytic code becomes the service id. For example, "0042"
                // gives 42, while "A42" or a null code stores null.
                if (codeProduit != null && codeProduit.matches("[0-9]+")) {
                    entry.put("ID_PRESTA_BO", Long.parseLong(codeProduit));
                } else {
                    entry.put("ID_PRESTA_BO", null);
                }
                entry.put("MONTANT_HT", wo.getUnitAmountWithoutTax());
                entry.put("MONTANT_TTC", wo.getUnitAmountWithTax());
                entry.put("MONTANT_TVA", wo.getAmountTax());
                entry.put("POR_CODE", wo.getSubscription().getCfValue("cf_eurotoll_num"));
                entry.put("TAUX_TVA_ID", taxID);
                customTableService.create("itf_oc_bo_prestations", entry);
            }
        }
        return HandlingResult.SUCCESS;
    }

    /**
     * Each wallet operation must have an EDR and a transaction detail with a return table. The
     * method writes one itf_oc_bo_details row for it, then marks that detail as exported with the
     * invoice number.
     */
    protected HandlingResult exportFraisDetail(Invoice invoice, InvoiceLine invoiceLine, TYPE_CLIENT type) {
        for(RatedTransaction rt : invoiceLine.getRatedTransactions()) {
            for (WalletOperation wo : walletOperationService.listByRatedTransactionId(rt.getId())) {
                EDR edr = wo.getEdr();
                if(edr==null){
                    return HandlingResult.error("facture "+invoice.getInvoiceNumber()+" , WO "+wo.getId()+" : impossible de déterminer l'EDR", "EDR_MANQUANT");
                }
                // The last argument is true for the two acceptor types, which selects the kind of
                // detail that findByEDR looks up.
                TransactionDetail detail = TransactionDetail.findByEDR(customTableService, edr, type==TYPE_CLIENT.ACCEPTEUR_CD || type==TYPE_CLIENT.ACCEPTEUR_EM);
                if(detail==null || detail.table_retour()==null){
                    return HandlingResult.error("facture "+invoice.getInvoiceNumber()+" , WO "+wo.getId()+" : impossible de déterminer le détail pour EDR "+edr.getId(), "DETAIL_MANQUANT");
                }
                // ajout à la table
                Map<String, Object> entry = new HashMap<>();
                entry.put("FACTURE_ID", BigInteger.valueOf(invoice.getId()));
                entry.put("TABLE_RETOUR", detail.table_retour().name());
                entry.put("TTRAD_ID", detail.trans_det_id());
                entry.put("TTRAN_ID", detail.trans_id());
                customTableService.create("itf_oc_bo_details", entry);
                // on ajuste le statut
                switch(type){
                    case ACCEPTEUR_CD, ACCEPTEUR_EM -> {
                        detail.statut_autofact(TransactionDetail.FACTU_STATUS.EXPORTE);
                        detail.fact_autofact_code(invoice.getInvoiceNumber());}
                    case CLIENT_DIRECT, CLIENT_EMETTEUR -> {
                        detail.statut_refact(TransactionDetail.FACTU_STATUS.EXPORTE);
                        detail.fact_refact_code(invoice.getInvoiceNumber());}
                    default -> throw new UnsupportedOperationException("not handled "+type);
                }
                detail.save();
            }
        }
        return HandlingResult.SUCCESS;
    }


}
