// Stand-in for the Cyberix platform: subscription of a user account to an offer.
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
import org.cyberix.model.admin.Seller;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.mediation.Access;

@Entity
@Table(name = "billing_subscription")
public class Subscription extends BusinessCFEntity {
    @Enumerated(EnumType.STRING)
    private SubscriptionStatusEnum status;
    private Date subscriptionDate;
    @ManyToOne(fetch = FetchType.LAZY)
    private Seller seller;
    @ManyToOne(fetch = FetchType.LAZY)
    private UserAccount userAccount;
    @ManyToOne(fetch = FetchType.LAZY)
    private OfferTemplate offer;
    @OneToMany(mappedBy = "subscription") @OrderBy("id")
    private List<ServiceInstance> serviceInstances = new ArrayList<>();
    @OneToMany(mappedBy = "subscription") @OrderBy("id")
    private List<Access> accessPoints = new ArrayList<>();

    public SubscriptionStatusEnum getStatus() { return status; }
    public void setStatus(SubscriptionStatusEnum v) { status = v; }
    public Date getSubscriptionDate() { return subscriptionDate; }
    public void setSubscriptionDate(Date v) { subscriptionDate = v; }
    public Seller getSeller() { return seller; }
    public void setSeller(Seller v) { seller = v; }
    public UserAccount getUserAccount() { return userAccount; }
    public void setUserAccount(UserAccount v) { userAccount = v; }
    public OfferTemplate getOffer() { return offer; }
    public void setOffer(OfferTemplate v) { offer = v; }
    public List<ServiceInstance> getServiceInstances() { return serviceInstances; }
    public List<Access> getAccessPoints() { return accessPoints; }
}
