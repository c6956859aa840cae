/*
 * Turns one direct debit request item into a persisted automated payment or refund, can match it
 * against the item's invoice, and records payment history. execute works on items linked to
 * exactly one operation. It picks the dates from one of three sources: a manual re-presentation
 * flag on the invoice, the latest CAMT054 rejection's re-presentation date, or the invoice's own
 * collection date. createPaymentOrRefund picks the concrete class and OCC template from the lot's
 * operation category, fills and creates the operation, then matches if requested. The lot's
 * category drives both the created class and where execute stores it, so the two tests must stay
 * aligned.
 */
package leclerc.siplec.ccpro.job;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.exception.NoAllOperationUnmatchedException;
import org.cyberix.admin.exception.UnbalanceAmountException;
import org.cyberix.commons.utils.ParamBean;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.AutomatedPayment;
import org.cyberix.model.payments.AutomatedRefund;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.payments.DDRequestItem;
import org.cyberix.model.payments.DDRequestLOT;
import org.cyberix.model.payments.MatchingStatusEnum;
import org.cyberix.model.payments.MatchingTypeEnum;
import org.cyberix.model.payments.OCCTemplate;
import org.cyberix.model.payments.OperationActionEnum;
import org.cyberix.model.payments.OperationCategoryEnum;
import org.cyberix.model.payments.Payment;
import org.cyberix.model.payments.PaymentErrorTypeEnum;
import org.cyberix.model.payments.PaymentMethodEnum;
import org.cyberix.model.payments.PaymentOrRefundEnum;
import org.cyberix.model.payments.PaymentStatusEnum;
import org.cyberix.model.payments.RecordedInvoice;
import org.cyberix.model.payments.Refund;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.service.catalog.impl.CalendarBankingService;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.service.payments.impl.AccountOperationService;
import org.cyberix.service.payments.impl.DDRequestItemService;
import org.cyberix.service.payments.impl.MatchingCodeService;
import org.cyberix.service.payments.impl.OCCTemplateService;
import org.cyberix.service.payments.impl.PaymentHistoryService;
import org.cyberix.service.payments.impl.PaymentService;
import org.slf4j.Logger;

/**
 * Processes a single Direct Debit request item :
 * -----------------------------------------
 * create a AO PAY or REF for the ddItem if it has no error and optionally match it.
 * add history
 */

@Stateless
public class UnitSepaDirectDebitJobBeanV2 {
    @Inject
    protected ParamBeanFactory paramBeanFactory;
    @Inject
    private PaymentHistoryService paymentHistoryService;
    @Inject
    private OCCTemplateService oCCTemplateService;
    @Inject
    private AccountOperationService accountOperationService;
    @Inject
    private MatchingCodeService matchingCodeService;
    @Inject
    private DDRequestItemService dDRequestItemService;
    @Inject
    private CustomTableService customTableService;
    @Inject
    private Logger log;
    @Inject
    private CalendarBankingService calendarBankingService;
    @Inject
    private PaymentService paymentService;
    /**
     * Invoice custom field whose value 1 marks a manual re-presentation; execute resets it to 0
     * after use so a later run falls back to the normal date lookups.
     */
    private static final String CF_REPRES_MANUELLE="cf_repres_manuelle";

    /**
     * Native query for the re-presentation date of the highest-id rejection row tied to the item's
     * invoice operation (transaction type 'I'); at most one row is returned and the column may be
     * null.
     */
    protected final static String DATE_REPRESENTATION = "select rej.DATE_REPRESENTATION\n" +
            "from AR_ACCOUNT_OPERATION ao\n" +
            "         join AR_DDREQUEST_ITEM item on ao.DDREQUEST_ITEM_ID = item.ID\n" +
            "         join CT_CAMT054_REJETS rej on rej.AO_INVOICE_ID = ao.id\n" +
            "where item.id= :itemID\n" +
            "and ao.TRANSACTION_TYPE = 'I'\n"   +
            "ORDER BY rej.id DESC\n" +
            "    FETCH FIRST 1 ROW ONLY";
    /**
     * Native query for the collection date of the item's invoice operation; if several rows come
     * back only the first is used.
     */
    protected final static String INVOICE_COLLECTION_DATE = "select ao.COLLECTION_DATE\n" +
            "from AR_ACCOUNT_OPERATION ao\n" +
            "         join AR_DDREQUEST_ITEM item on ao.DDREQUEST_ITEM_ID = item.ID\n" +
            "where ao.TRANSACTION_TYPE = 'I' and item.id= :itemID";

    /**
     * REQUIRES_NEW gives each item its own transaction, so this item's writes commit or roll back
     * independently of the caller's transaction.
     */
    @JpaAmpNewTx
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void execute(JobExecutionResultImpl result, DDRequestItem ddrequestItem, boolean isToMatching,
                        PaymentStatusEnum paymentStatusEnum)
            throws BusinessException, NoAllOperationUnmatchedException, UnbalanceAmountException {
        // The item is re-obtained through the service inside this new transaction before its lot
        // and operations are read.
        ddrequestItem = dDRequestItemService.refreshOrRetrieve(ddrequestItem);
        DDRequestLOT ddRequestLOT = ddrequestItem.getDdRequestLOT();
        log.info("processing DD requestItem id  : {}", ddrequestItem.getId());

        // Items with zero or several operations are skipped entirely: no payment, no history and
        // no success or error count.
        if (ddrequestItem.getAccountOperations().size() == 1) {

            // The single operation must be a RecordedInvoice; any other type fails here with a
            // ClassCastException.
            RecordedInvoice aoInv = (RecordedInvoice) ddrequestItem.getAccountOperations().get(0);
            AccountOperation automatedPayment = null;
            PaymentErrorTypeEnum paymentErrorTypeEnum = null;
            String errorMsg = null;

            if (!ddrequestItem.hasError()) {

                // compareTo ignores scale, so 0.00 also counts as zero; no operation is created,
                // but history is still written and success registered.
                if (BigDecimal.ZERO.compareTo(ddrequestItem.getAmount()) == 0) {
                    log.info("invoice: {}  balanceDue: {}  no DIRECTDEBIT transaction", ddrequestItem.getReference(), BigDecimal.ZERO);
                } else {
                    // collectionDate starts as now and keeps that value when neither lookup below
                    // yields a date.
                    Date transactionDate = new Date();
                    Date collectionDate =  transactionDate;
                    Date dueDate = ddrequestItem.getDueDate();

                    // The cast assumes the field holds a Long; null means no manual
                    // re-presentation.
                    Long cfRepresManuelle = (Long) aoInv.getCfValue(CF_REPRES_MANUELLE);
                    boolean viaRepresManuelle = false;
                    log.info("Get cfRepresManuelle : {}", cfRepresManuelle);

                    // Manual path: collection date becomes the lot's send date and due date that
                    // day truncated to midnight; invoice and item are updated so both carry the
                    // new due date.
                    if(cfRepresManuelle != null && cfRepresManuelle == 1){
                        viaRepresManuelle = true;
                        collectionDate = ddrequestItem.getDdRequestLOT().getSendDate();
                        dueDate = DateUtils.truncateTime(collectionDate);
                        aoInv.setCfValue(CF_REPRES_MANUELLE, 0L);
                        aoInv.setDueDate(dueDate);
                        aoInv.setCollectionDate(collectionDate);
                        accountOperationService.update(aoInv);
                        ddrequestItem.setDueDate(dueDate);
                        dDRequestItemService.update(ddrequestItem);
                    } else {
                    List<Date> representationDate = null;
                    // Lookup failures are only logged so the item still gets a payment using the
                    // fallback date.
                    try {
                        representationDate = customTableService.getEntityManager().createNativeQuery(DATE_REPRESENTATION)
                                .setParameter("itemID",ddrequestItem.getId()) .getResultList();
                        log.info("Get CollectionDate from CT_CAMT054_REJETS : {}", representationDate);
                    } catch (Exception e) {
                        log.error("Get CollectionDate from CT_CAMT054_REJETS  Error: "+e.getMessage());
                    }
                    // The first element is null-checked because the selected column may be empty
                    // even when a row exists.
                    if (representationDate != null && !representationDate.isEmpty()  && representationDate.get(0) != null) {
                        collectionDate = representationDate.get(0);
                    } else {
                        // Second source, used only when no rejection date was found; if it also
                        // fails, collectionDate stays as the transaction date.
                        try {
                            List<Date> invoiceCollectionDate = accountOperationService.getEntityManager().createNativeQuery(INVOICE_COLLECTION_DATE)
                                        .setParameter("itemID",ddrequestItem.getId()) .getResultList();
                            log.info("Get invoiceCollectionDate : {}", invoiceCollectionDate);
                            if (invoiceCollectionDate != null && !invoiceCollectionDate.isEmpty() ) {
                                collectionDate = invoiceCollectionDate.get(0);
                            }
                        } catch (Exception e) {
                            log.error("Get CollectionDate from RecordedInvoice Error: "+e.getMessage());
                        }

                        }
                    }

                    // The reference is built from the item id, e.g. item 42 gives "ddItem42"; the
                    // lot's send date becomes the deposit date and matching targets the invoice
                    // operation.
                    automatedPayment =
                            createPaymentOrRefund(ddrequestItem, PaymentMethodEnum.DIRECTDEBIT, ddrequestItem.getAmount(), aoInv.getCustomerAccount(),
                                    "ddItem" + ddrequestItem.getId(), ddRequestLOT.getFileName(), ddRequestLOT.getSendDate(), collectionDate, dueDate,
                                    transactionDate, ddrequestItem.getAccountOperations(), isToMatching);
                    // Manual re-presentation markers are copied onto the new operation, which was
                    // already created, so it is updated a second time.
                    if(viaRepresManuelle){
                        String represCreateur = (String) aoInv.getCfValue("cf_repres_manuelle_createur");
                        automatedPayment.setCfValue("cf_repres_manuelle_createur", represCreateur);
                        automatedPayment.setCfValue("cf_via_repres_manuelle", 1L);
                        accountOperationService.update(automatedPayment);
                    }
                    // Uses the same category test as createPaymentOrRefund, so the cast matches
                    // the class created there.
                    if (ddrequestItem.getDdRequestLOT().getPaymentOrRefundEnum().getOperationCategoryToProcess() == OperationCategoryEnum.CREDIT) {
                        ddrequestItem.setAutomatedRefund((AutomatedRefund) automatedPayment);
                    } else {
                        ddrequestItem.setAutomatedPayment((AutomatedPayment) automatedPayment);
                    }
                }
            } else {
                paymentErrorTypeEnum = PaymentErrorTypeEnum.ERROR;
                paymentStatusEnum = PaymentStatusEnum.ERROR;
                errorMsg = ddrequestItem.getErrorMsg();

            }

            // create payment history
            Payment payment = automatedPayment instanceof AutomatedPayment ? (Payment) automatedPayment : null;
            // When no operation was created (error or zero amount) both payment and refund are
            // null and the history reference is null.
            Refund refund = automatedPayment instanceof Refund ? (Refund) automatedPayment : null;
            // The amount is stored in cents and longValue truncates: 12.345 becomes 1234.5 then
            // 1234. A PAYMENT lot is recorded as CREDIT, anything else as DEBIT.
            paymentHistoryService.addHistoryAOs(aoInv.getCustomerAccount(), payment, refund, ddrequestItem.getAmount().multiply(new BigDecimal(100)).longValue(),
                    paymentStatusEnum, errorMsg, errorMsg, payment != null ? payment.getReference() : refund != null ? refund.getReference() : null,
                    paymentErrorTypeEnum, ddrequestItem.getDdRequestLOT().getPaymentOrRefundEnum() == PaymentOrRefundEnum.PAYMENT ? OperationCategoryEnum.CREDIT : OperationCategoryEnum.DEBIT,
                    ddRequestLOT.getDdRequestBuilder().getCode(), aoInv.getCustomerAccount().getPreferredPaymentMethod(), ddrequestItem.getAccountOperations());

            // Errored items count as errors with the item's own message; zero-amount items count
            // as successes.
            if (!ddrequestItem.hasError()) {
                if (result != null) {
                    result.registerSucces();
                }
            } else {
                if (result != null) {
                    result.registerError(errorMsg);
                }
            }
        }
    }

    /**
     * Builds, persists and optionally matches one direct debit operation; the generic return type
     * is an unchecked cast, so callers must assign it to the type that matches the lot's category.
     */
    public <T extends AccountOperation> T createPaymentOrRefund(DDRequestItem ddRequestItem, PaymentMethodEnum paymentMethodEnum, BigDecimal amount,
                                                                CustomerAccount customerAccount, String reference, String bankLot, Date depositDate, Date collectionDate,
                                                                Date dueDate, Date transactionDate, List<AccountOperation> occForMatching, boolean isToMatching)
            throws BusinessException, NoAllOperationUnmatchedException, UnbalanceAmountException {

        log.info("create payment for amount: {} paymentMethodEnum: {} isToMatching: {} customerAccount: {}", amount, paymentMethodEnum, isToMatching, customerAccount.getCode());
        ParamBean paramBean = paramBeanFactory.getInstance();
        String occTemplateCode = null;
        T automatedPayment = null;
        // CREDIT lots produce an AutomatedRefund with template from occ.refund.dd (default
        // REF_DDT); all other lots produce an AutomatedPayment with occ.payment.dd (default
        // PAY_DDT).
        if (ddRequestItem.getDdRequestLOT().getPaymentOrRefundEnum().getOperationCategoryToProcess() == OperationCategoryEnum.CREDIT) {
            occTemplateCode = paramBean.getProperty("occ.refund.dd", "REF_DDT");
            automatedPayment = (T) new AutomatedRefund();
        } else {
            occTemplateCode = paramBean.getProperty("occ.payment.dd", "PAY_DDT");
            automatedPayment = (T) new AutomatedPayment();
        }

        OCCTemplate occTemplate = oCCTemplateService.findByCode(occTemplateCode);
        // Without the template nothing is created and the BusinessException propagates out of
        // execute.
        if (occTemplate == null) {
            throw new BusinessException("Cannot find OCC Template with code=" + occTemplateCode);
        }

        // The collection date is moved to the next bank working date per the banking calendar;
        // that shifted date is used for both bank collection date and collection date.
        Date bankWorkingCollectionDate = calendarBankingService.getNextBankWorkingDate(collectionDate);

        // Amounts are set from the customer account's currency context with the transaction date.
        paymentService.calculateAmountsByTransactionCurrency(automatedPayment, customerAccount, amount, null, transactionDate);

        automatedPayment.setPaymentMethod(paymentMethodEnum);
        automatedPayment.setAccountingCode(occTemplate.getAccountingCode());
        automatedPayment.setCode(occTemplate.getCode());
        automatedPayment.setDescription(occTemplate.getDescription());
        automatedPayment.setTransactionCategory(occTemplate.getOccCategory());
        automatedPayment.setAccountCodeClientSide(occTemplate.getAccountCodeClientSide());
        automatedPayment.setCustomerAccount(customerAccount);
        automatedPayment.setReference(reference);
        automatedPayment.setBankLot(bankLot);
        automatedPayment.setDepositDate(depositDate);
        automatedPayment.setBankCollectionDate(bankWorkingCollectionDate);
        automatedPayment.setCollectionDate(bankWorkingCollectionDate);
        automatedPayment.setDueDate(dueDate);
        automatedPayment.setTransactionDate(transactionDate);
        // Status O leaves the operation open; matching below changes it only when isToMatching is
        // true.
        automatedPayment.setMatchingStatus(MatchingStatusEnum.O);

        automatedPayment.setDdRequestItem(ddRequestItem);
        automatedPayment.setSeller(ddRequestItem.getDdRequestLOT().getSeller());

        automatedPayment.setOperationAction(OperationActionEnum.NONE);
        // Accounting periods are handled before creation so the persisted operation carries them.
        accountOperationService.handleAccountingPeriods(automatedPayment);
        accountOperationService.create(automatedPayment);

        // Runs after create because the new operation's id is needed in the list; all given
        // operations and the new one are matched together with type A for this customer account.
        if (isToMatching) {
            List<Long> aoIds = new ArrayList<Long>();
            for (AccountOperation ao : occForMatching) {
                aoIds.add(ao.getId());
            }
            aoIds.add(automatedPayment.getId());
            matchingCodeService.matchOperations(null, customerAccount.getCode(), aoIds, null, MatchingTypeEnum.A);
            log.info("matching created  for 1 automated Payment/Refund ");
        } else {
            log.info("no matching created ");
        }
        // The logged amount is the one set by the currency calculation above, not necessarily the
        // raw amount argument.
        log.info("automated Payment/Refund created for amount:" + automatedPayment.getAmount());
        return automatedPayment;
    }
}
