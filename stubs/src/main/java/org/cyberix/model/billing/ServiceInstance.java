// Stand-in for the Cyberix platform: product (service) instantiated on a subscription.
package org.cyberix.model.billing;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cyberix.model.BusinessCFEntity;

@Entity
@Table(name = "billing_service_instance")
public class ServiceInstance extends BusinessCFEntity {
    @Enumerated(EnumType.STRING)
    private InstanceStatusEnum status;
    @ManyToOne(fetch = FetchType.LAZY)
    private Subscription subscription;
    private Date subscriptionDate;
    private Date terminationDate;
    private Date rateUntilDate;
    @ManyToOne(fetch = FetchType.LAZY)
    private SubscriptionTerminationReason subscriptionTerminationReason;
    @OneToMany(mappedBy = "serviceInstance") @OrderBy("id")
    private List<RecurringChargeInstance> recurringChargeInstances = new ArrayList<>();

    public InstanceStatusEnum getStatus() { return status; }
    public void setStatus(InstanceStatusEnum v) { status = v; }
    public Subscription getSubscription() { return subscription; }
    public void setSubscription(Subscription v) { subscription = v; }
    public Date getSubscriptionDate() { return subscriptionDate; }
    public void setSubscriptionDate(Date v) { subscriptionDate = v; }
    public void setTerminationDate(Date v) { terminationDate = v; }
    public Date getRateUntilDate() { return rateUntilDate; }
    public void setRateUntilDate(Date v) { rateUntilDate = v; }
    public void setSubscriptionTerminationReason(SubscriptionTerminationReason v) { subscriptionTerminationReason = v; }
    public List<RecurringChargeInstance> getRecurringChargeInstances() { return recurringChargeInstances; }
}
