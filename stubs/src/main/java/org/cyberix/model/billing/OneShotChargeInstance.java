// Stand-in for the Cyberix platform: one-shot charge applied to a subscription.
package org.cyberix.model.billing;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Date;

import org.cyberix.model.BusinessEntity;
import org.cyberix.model.catalog.OneShotChargeTemplate;

@Entity
@Table(name = "billing_one_shot_charge_inst")
public class OneShotChargeInstance extends BusinessEntity {
    @ManyToOne(fetch = FetchType.LAZY)
    private Subscription subscription;
    @ManyToOne(fetch = FetchType.LAZY)
    private OneShotChargeTemplate chargeTemplate;
    private Date chargeDate;

    public Subscription getSubscription() { return subscription; }
    public void setSubscription(Subscription v) { subscription = v; }
    public void setChargeTemplate(OneShotChargeTemplate v) { chargeTemplate = v; }
    public void setChargeDate(Date v) { chargeDate = v; }
}
