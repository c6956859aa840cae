// Stand-in for the Cyberix platform: access point (user id of a subscription over a period).
package org.cyberix.model.mediation;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Date;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.billing.Subscription;

@Entity
@Table(name = "med_access")
public class Access extends BaseEntity {
    private String accessUserId;
    @ManyToOne(fetch = FetchType.LAZY)
    private Subscription subscription;
    private Date startDate;
    private Date endDate;

    public String getAccessUserId() { return accessUserId; }
    public void setAccessUserId(String v) { accessUserId = v; }
    public Subscription getSubscription() { return subscription; }
    public void setSubscription(Subscription v) { subscription = v; }
    public Date getStartDate() { return startDate; }
    public void setStartDate(Date v) { startDate = v; }
    public Date getEndDate() { return endDate; }
    public void setEndDate(Date v) { endDate = v; }
}
