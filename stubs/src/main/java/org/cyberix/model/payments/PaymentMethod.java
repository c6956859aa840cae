// Stand-in for the Cyberix platform: payment method of a customer account (check, wire transfer, ...).
package org.cyberix.model.payments;

import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.cyberix.model.BaseEntity;

@Entity
@Table(name = "ar_payment_method")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "pm_kind")
@DiscriminatorValue("OTHER")
public class PaymentMethod extends BaseEntity {
    @ManyToOne(fetch = FetchType.LAZY)
    private CustomerAccount customerAccount;
    @Enumerated(EnumType.STRING)
    protected PaymentMethodEnum paymentType;
    private boolean preferred;

    public CustomerAccount getCustomerAccount() { return customerAccount; }
    public void setCustomerAccount(CustomerAccount v) { customerAccount = v; }
    public PaymentMethodEnum getPaymentType() { return paymentType; }
    public void setPaymentType(PaymentMethodEnum v) { paymentType = v; }
    public boolean isPreferred() { return preferred; }
    public void setPreferred(boolean v) { preferred = v; }
}
