// Stand-in for the Cyberix platform: persistence service of payment history rows.
package org.cyberix.service.payments.impl;

import java.util.List;

import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.payments.OperationCategoryEnum;
import org.cyberix.model.payments.Payment;
import org.cyberix.model.payments.PaymentErrorTypeEnum;
import org.cyberix.model.payments.PaymentHistory;
import org.cyberix.model.payments.PaymentMethod;
import org.cyberix.model.payments.PaymentStatusEnum;
import org.cyberix.model.payments.Refund;
import org.cyberix.service.base.PersistenceService;

public class PaymentHistoryService extends PersistenceService<PaymentHistory> {

    /** Persists one history row with what it is given. */
    public PaymentHistory addHistoryAOs(CustomerAccount customerAccount, Payment payment, Refund refund, Long amountCts,
            PaymentStatusEnum status, String errorCode, String errorMessage, String externalPaymentId,
            PaymentErrorTypeEnum errorType, OperationCategoryEnum operationCategory, String ddRequestBuilderCode,
            PaymentMethod paymentMethod, List<AccountOperation> aoToPay) {
        PaymentHistory history = new PaymentHistory();
        history.setCustomerAccount(customerAccount);
        history.setPayment(payment);
        history.setRefund(refund);
        history.setAmountCts(amountCts);
        history.setStatus(status);
        history.setErrorCode(errorCode);
        history.setErrorMessage(errorMessage);
        history.setExternalPaymentId(externalPaymentId);
        history.setErrorType(errorType);
        history.setOperationCategory(operationCategory);
        history.setDdRequestBuilderCode(ddRequestBuilderCode);
        history.setPaymentMethod(paymentMethod);
        if (aoToPay != null) history.getListAoPaid().addAll(aoToPay);
        create(history);
        return history;
    }
}
