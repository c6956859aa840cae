/*
 * Attaches products to an existing subscription: it is looked up once by code, then one service
 * instance is created per map and added to the subscription's own list. Each map must hold a
 * String under "code" and a Date under "date".
 */
package leclerc.siplec.ccpro.beans.mdd;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.cyberix.model.billing.InstanceStatusEnum;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.service.billing.impl.ServiceInstanceService;
import org.cyberix.service.billing.impl.SubscriptionService;

@Stateless
public class ActivateService {

    @Inject
    protected SubscriptionService subscriptionService;
    @Inject
    protected ServiceInstanceService serviceInstanceService;

    /**
     * one ACTIVE service instance per product map {code, date} on the subscription
     */
    public void activateProducts(String subscriptionCode, List<Map<String, Object>> products) {
        // Looked up once and shared by every instance created below.
        Subscription subscription = subscriptionService.findByCode(subscriptionCode);
        for (Map<String, Object> product : products) {
            ServiceInstance serviceInstance = new ServiceInstance();
            // A non-String code or a non-Date date fails the cast with ClassCastException.
            serviceInstance.setCode((String) product.get("code"));
            serviceInstance.setStatus(InstanceStatusEnum.ACTIVE);
            serviceInstance.setSubscriptionDate((Date) product.get("date"));
            serviceInstance.setSubscription(subscription);
            serviceInstanceService.create(serviceInstance);
            // Also added to the subscription's list, so the subscription in memory shows the new
            // instance without reloading.
            subscription.getServiceInstances().add(serviceInstance);
        }
    }
}
