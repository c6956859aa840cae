// Stand-in for the Cyberix platform: persistence service of payments.
package org.cyberix.service.payments.impl;

import java.math.BigDecimal;
import java.util.Date;

import org.cyberix.model.billing.TradingCurrency;
import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.payments.Payment;
import org.cyberix.service.base.PersistenceService;

public class PaymentService extends PersistenceService<Payment> {

    /** Sets the amount, all of it unmatched (the stand-in converts no currency). */
    public void calculateAmountsByTransactionCurrency(AccountOperation accountOperation, CustomerAccount customerAccount,
            BigDecimal amount, TradingCurrency transactionalCurrency, Date transactionDate) {
        accountOperation.setAmount(amount);
        accountOperation.setUnMatchingAmount(amount);
        accountOperation.setMatchingAmount(BigDecimal.ZERO);
    }
}
