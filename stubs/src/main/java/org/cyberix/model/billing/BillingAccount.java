// Stand-in for the Cyberix platform: billing account.
package org.cyberix.model.billing;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.cyberix.model.BusinessCFEntity;
import org.cyberix.model.payments.CustomerAccount;

@Entity
@Table(name = "billing_billing_account")
public class BillingAccount extends BusinessCFEntity {
    @ManyToOne(fetch = FetchType.LAZY)
    private CustomerAccount customerAccount;

    public CustomerAccount getCustomerAccount() { return customerAccount; }
    public void setCustomerAccount(CustomerAccount v) { customerAccount = v; }
}
