/*
 * Pairs an invoice account operation with its customer account, a group key and the amount to
 * match, which is parsed from text.
 */
package leclerc.siplec.ccpro.utils.cashontime;

import java.math.BigDecimal;

import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.CustomerAccount;

public class InvoiceEntry {

    private AccountOperation invoice;
    BigDecimal amountToMatch;
    private String groupKey;
    private CustomerAccount customerAccount;

    public InvoiceEntry(AccountOperation invoice, String amountToMatch,
            CustomerAccount customerAccount, String groupKey) {
        this.customerAccount = customerAccount;
        this.invoice = invoice;
        // Text such as 12.50 gives a BigDecimal of scale 2; 12,50 throws NumberFormatException and
        // null throws NullPointerException.
        this.amountToMatch = new BigDecimal(amountToMatch);
        this.groupKey = groupKey;
    }

    public BigDecimal getAmountToMatch() {
        return amountToMatch;
    }

    public CustomerAccount getCustomerAccount() {
        return customerAccount;
    }

    public AccountOperation getInvoice() {
        return invoice;
    }

    public void setInvoice(AccountOperation invoice) {
        this.invoice = invoice;
    }

    public String getGroupKey() {
        return groupKey;
    }

}
