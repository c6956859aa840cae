// Stand-in for the Cyberix platform: persistence service of service instances (products of a subscription).
package org.cyberix.service.billing.impl;

import java.util.Date;
import java.util.List;

import org.cyberix.model.billing.InstanceStatusEnum;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.SubscriptionTerminationReason;
import org.cyberix.service.base.PersistenceService;

public class ServiceInstanceService extends PersistenceService<ServiceInstance> {

    public List<ServiceInstance> findByCodeAndCodeSubscription(String code, String subscriptionCode) {
        return entityManager.createQuery("select si from ServiceInstance si where si.code = :code and si.subscription.code = :sub order by si.id",
                ServiceInstance.class).setParameter("code", code).setParameter("sub", subscriptionCode).getResultList();
    }

    public List<ServiceInstance> findBySubscription(Subscription subscription) {
        return entityManager.createQuery("select si from ServiceInstance si where si.subscription = :sub order by si.id",
                ServiceInstance.class).setParameter("sub", subscription).getResultList();
    }

    /** Terminates the instance at that date for that reason (the order number is not kept by the stand-in). */
    public ServiceInstance terminateService(ServiceInstance serviceInstance, Date terminationDate,
            SubscriptionTerminationReason reason, String orderNumber) {
        serviceInstance.setStatus(InstanceStatusEnum.TERMINATED);
        serviceInstance.setTerminationDate(terminationDate);
        serviceInstance.setSubscriptionTerminationReason(reason);
        return update(serviceInstance);
    }
}
