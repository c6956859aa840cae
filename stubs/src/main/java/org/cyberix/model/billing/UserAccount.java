// Stand-in for the Cyberix platform: user account.
package org.cyberix.model.billing;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.cyberix.model.BusinessCFEntity;

@Entity
@Table(name = "billing_user_account")
public class UserAccount extends BusinessCFEntity {
    @ManyToOne(fetch = FetchType.LAZY)
    private BillingAccount billingAccount;

    public BillingAccount getBillingAccount() { return billingAccount; }
    public void setBillingAccount(BillingAccount v) { billingAccount = v; }
}
