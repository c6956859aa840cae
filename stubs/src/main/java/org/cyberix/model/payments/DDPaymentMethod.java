// Stand-in for the Cyberix platform: direct debit payment method (SEPA mandate and bank coordinates).
package org.cyberix.model.payments;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;

import java.util.Date;

import org.cyberix.model.billing.BankCoordinates;

@Entity
@DiscriminatorValue("DIRECTDEBIT")
public class DDPaymentMethod extends PaymentMethod {
    private String mandateIdentification;
    private Date mandateDate;
    @Embedded
    private BankCoordinates bankCoordinates;

    public DDPaymentMethod() { paymentType = PaymentMethodEnum.DIRECTDEBIT; }

    public String getMandateIdentification() { return mandateIdentification; }
    public void setMandateIdentification(String v) { mandateIdentification = v; }
    public Date getMandateDate() { return mandateDate; }
    public void setMandateDate(Date v) { mandateDate = v; }
    public BankCoordinates getBankCoordinates() {
        if (bankCoordinates == null) bankCoordinates = new BankCoordinates();
        return bankCoordinates;
    }
    public void setBankCoordinates(BankCoordinates v) { bankCoordinates = v; }
}
