// Stand-in for the Cyberix platform: recurring charge of a service instance.
package org.cyberix.model.billing;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Date;

import org.cyberix.model.BusinessEntity;

@Entity
@Table(name = "billing_recurring_charge_inst")
public class RecurringChargeInstance extends BusinessEntity {
    @ManyToOne(fetch = FetchType.LAZY)
    private ServiceInstance serviceInstance;
    @ManyToOne(fetch = FetchType.LAZY)
    private Subscription subscription;
    private Date nextChargeDate;

    public Subscription getSubscription() { return subscription; }
    public void setSubscription(Subscription v) { subscription = v; }
    public void setNextChargeDate(Date v) { nextChargeDate = v; }
}
