// Stand-in for the Cyberix platform: customer account (receivables side of a customer).
package org.cyberix.model.payments;

import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.model.BusinessCFEntity;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.shared.Name;

@Entity
@Table(name = "ar_customer_account")
public class CustomerAccount extends BusinessCFEntity {
    @ManyToOne(fetch = FetchType.LAZY)
    private Customer customer;
    @Embedded
    private Name name;
    @OneToMany(mappedBy = "customerAccount") @OrderBy("id")
    private List<PaymentMethod> paymentMethods = new ArrayList<>();

    public Customer getCustomer() { return customer; }
    public void setCustomer(Customer v) { customer = v; }
    public Name getName() { return name; }
    public void setName(Name v) { name = v; }
    public List<PaymentMethod> getPaymentMethods() { return paymentMethods; }

    /** The payment method flagged preferred, else null. */
    public PaymentMethod getPreferredPaymentMethod() {
        return paymentMethods.stream().filter(PaymentMethod::isPreferred).findFirst().orElse(null);
    }
}
