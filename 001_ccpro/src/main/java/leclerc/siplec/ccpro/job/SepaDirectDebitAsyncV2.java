/*
 * Runs two SEPA direct debit steps as asynchronous EJB calls, each returning its counters in a map
 * wrapped in an AsyncResult. launchAndForgetPaymentCreation passes each direct debit request item
 * to UnitSepaDirectDebitJobBeanV2 and sums the amounts of items left without an error.
 * launchAndForgetDDRequesltLotCreation runs in its own new transaction. For every account
 * operation it builds and persists one request item, adds that item to the lot and counts it as ok
 * or ko. It decides this from the missing-field message that DDRequestLOTService returns.
 */
package leclerc.siplec.ccpro.job;

import jakarta.ejb.AsyncResult;
import jakarta.ejb.Asynchronous;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.model.crm.Provider;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.payments.DDRequestItem;
import org.cyberix.model.payments.DDRequestLOT;
import org.cyberix.model.payments.PaymentStatusEnum;
import org.cyberix.service.job.JobExecutionService;
import org.cyberix.service.payments.impl.AccountOperationService;
import org.cyberix.service.payments.impl.DDRequestItemService;
import org.cyberix.service.payments.impl.DDRequestLOTService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchronous processing of SEPA direct debit requests.
 */
@Stateless
public class SepaDirectDebitAsyncV2 {

	/** The log. */
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	@Inject
	protected ParamBeanFactory paramBeanFactory;
	
    @Inject
    private UnitSepaDirectDebitJobBeanV2 unitSSDJobBean;

    /** The account operation service. */
    @Inject
    private AccountOperationService accountOperationService;
    
    /** The ddRequestItem service. */
    @Inject
    private DDRequestItemService ddRequestItemService;

	@Inject
	private JobExecutionService jobExecutionService;

    /** The DdrequestLOT service. */
    @Inject
    private DDRequestLOTService ddRequestLOTService;

	/**
	 * SUPPORTS joins the caller's transaction when there is one and runs without one otherwise.
	 * Each item's work is left to unitSSDJobBean.execute.
	 */
	@Asynchronous
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public Future<Map<String, Object>> launchAndForgetPaymentCreation(List<DDRequestItem> ddRequestItems, boolean isToMatching,
																	  PaymentStatusEnum paymentStatus, JobExecutionResultImpl result) throws BusinessException {
		Map<String, Object> resultFuture = new HashMap<>();

		// nbItemsKo counts only items whose execute call threw. Items flagged through hasError
		// after a normal execute are not counted here, but they are left out of totalAmount.
		Integer nbItemsKo = 0;
		BigDecimal totalAmount = BigDecimal.ZERO;
         
		for (DDRequestItem ddRequestItem : ddRequestItems) {

			// With a job result, the loop stops as soon as the job instance is no longer running
			// on this node. The later items are skipped and the counters cover only the items
			// already processed. With a null result, every item is processed.
			if (result != null && !jobExecutionService.isJobRunningOnThis(result.getJobInstance())) {
				break;
			}

			try {
				unitSSDJobBean.execute(result, ddRequestItem, isToMatching, paymentStatus);

				// Example: items of 10 and 15 where the second reports an error give a totalAmount
				// of 10.
				if (!ddRequestItem.hasError()) {
					totalAmount = totalAmount.add(ddRequestItem.getAmount());
				}

			} catch (Exception e) {
				// The message names the item's first account operation, both on the item and in
				// the job result.
				ddRequestItem.setErrorMsg("AO.id:" + ddRequestItem.getAccountOperations().get(0) + ":" + e.getMessage());
				nbItemsKo++;
				if (result != null) {
					result.registerError("AO.id:" + ddRequestItem.getAccountOperations().get(0) + ":" + e.getMessage());
				}
			}
		}

		// Keys read from this map are "nbItemsKo" (Integer) and "totalAmount" (BigDecimal).
		resultFuture.put("nbItemsKo", nbItemsKo);
		resultFuture.put("totalAmount", totalAmount);
		return new AsyncResult<Map<String, Object>>(resultFuture);
	}

    /**
     * Launch and forget DDRequest lot creation as a async process.
     *
     * @param ddRequestLOT DDRequest lot
     * @param listAoToPay  List of account operations to be included in the DDRequest
     * @param appProvider Application provider
     * @return a Future result
     * @throws BusinessException BusinessException
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Future<Map<String, Object>> launchAndForgetDDRequesltLotCreation(DDRequestLOT ddRequestLOT, List<AccountOperation> listAoToPay,
                                                                            Provider appProvider) throws BusinessException {
        log.info("=> launchAndForgetDDRequesltLotCreation {}", ddRequestLOT);
        Map<String, Object> result = new HashMap<>();

        // The counters are Long here, unlike the Integer nbItemsKo of the payment method, so
        // readers of the two maps must cast differently.
        Long nbItemsKo = 0L;
        Long nbItemsOk = 0L;
        BigDecimal totalAmount = BigDecimal.ZERO;

        StringBuilder allErrors = new StringBuilder();
        DDRequestItem ddreqItem;
        for (AccountOperation ao : listAoToPay) {
            // The loop uses the instance returned by the service rather than the list element,
            // because this method runs in its own new transaction.
            ao = accountOperationService.refreshOrRetrieve(ao);
            CustomerAccount ca = ao.getCustomerAccount();
            // A null message means the operation has every required field. Any other value marks
            // it as ko.
            String errorMsg = ddRequestLOTService.getMissingField(ao, ddRequestLOT, appProvider, ca);
            String caFullName = ca.getName() != null ? ca.getName().getFullName() : "";
            // An item is created even when a field is missing. It then carries the error message,
            // and its amount is the operation's unmatched amount.
            ddreqItem = createDDRequestItem(ao.getUnMatchingAmount(), ddRequestLOT, caFullName, errorMsg, Arrays.asList(ao));
            if (ddreqItem != null) {
                ddRequestLOT.getDdrequestItems().add(ddreqItem);
            }

            // Example: unmatched amounts of 20, 30 and 50 with the second missing a field give
            // nbItemsOk 2, nbItemsKo 1 and totalAmount 70. allErrors then holds that one message
            // followed by " ; ".
            if (errorMsg != null) {
                nbItemsKo++;
                allErrors.append(errorMsg).append(" ; ");
            } else {
                nbItemsOk++;
                totalAmount = totalAmount.add(ao.getUnMatchingAmount());
            }
        }

        result.put("nbItemsOk", nbItemsOk);
        result.put("nbItemsKo", nbItemsKo);
        result.put("allErrors", allErrors.toString());
        result.put("totalAmount", totalAmount);
        log.info("<= launchAndForgetDDRequesltLotCreation {}", result);
        return new AsyncResult<>(result);
    }
    /**
     * Builds one item from the first account operation's payment data, persists it and links every
     * operation back to it. Any failure is wrapped in a BusinessException, which ends the caller's
     * loop.
     */
    private DDRequestItem createDDRequestItem(BigDecimal amountToPay, DDRequestLOT ddRequestLOT, String caFullName, String errorMsg, List<AccountOperation> listAO) {
        log.info("=> createDDRequestItem {}", listAO);

        DDRequestItem ddRequestItem = new DDRequestItem();
        try {
            ddRequestItem.setErrorMsg(errorMsg);
            ddRequestItem.setAmount(amountToPay);
            ddRequestItem.setDdRequestLOT(ddRequestLOT);
            ddRequestItem.setBillingAccountName(caFullName);
            // The due date of the first account operation, set further down, overwrites this lot
            // send date.
            ddRequestItem.setDueDate(ddRequestLOT.getSendDate());
            ddRequestItem.setPaymentInfo(listAO.get(0).getPaymentInfo());
            ddRequestItem.setPaymentInfo1(listAO.get(0).getPaymentInfo1());
            ddRequestItem.setPaymentInfo2(listAO.get(0).getPaymentInfo2());
            ddRequestItem.setPaymentInfo3(listAO.get(0).getPaymentInfo3());
            ddRequestItem.setPaymentInfo4(listAO.get(0).getPaymentInfo4());
            ddRequestItem.setPaymentInfo5(listAO.get(0).getPaymentInfo5());
            ddRequestItem.setDueDate(listAO.get(0).getDueDate());
            ddRequestItem.setAccountOperations(listAO);
            // The reference is copied only when the item holds exactly one operation with a
            // non-blank reference.
            if (listAO.size() == 1 && !StringUtils.isBlank(listAO.get(0).getReference())) {
                ddRequestItem.setReference(listAO.get(0).getReference());
            }
            // The item is persisted before the operations are pointed at it. The operations
            // themselves are not saved explicitly in this method.
            ddRequestItemService.create(ddRequestItem);
            for (AccountOperation ao : listAO) {
                ao.setDdRequestItem(ddRequestItem);
            }

        } catch (Throwable e) {
            log.error("Erreur creation ddrequestItem ", e);
            throw new BusinessException("Erreur creation ddrequestItem ", e);
        }
        log.info("<= createDDRequestItem ddrequestItem: {} amount {} ", ddRequestItem.getId(), amountToPay);
        return ddRequestItem;
    }

}
