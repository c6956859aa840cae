// Stand-in for the Cyberix platform: direct debit lot kind (a payment lot collects debits, a refund lot credits).
package org.cyberix.model.payments;

public enum PaymentOrRefundEnum {
    PAYMENT(OperationCategoryEnum.DEBIT), REFUND(OperationCategoryEnum.CREDIT);

    private final OperationCategoryEnum operationCategoryToProcess;

    PaymentOrRefundEnum(OperationCategoryEnum category) { operationCategoryToProcess = category; }

    public OperationCategoryEnum getOperationCategoryToProcess() { return operationCategoryToProcess; }
}
