// Stand-in for the Cyberix platform: persistence service of one-shot charge instances.
package org.cyberix.service.billing.impl;

import java.math.BigDecimal;
import java.util.Date;

import org.cyberix.model.billing.OneShotChargeInstance;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.catalog.OneShotChargeTemplate;
import org.cyberix.model.crm.custom.CustomFieldValues;
import org.cyberix.service.base.PersistenceService;

public class OneShotChargeInstanceService extends PersistenceService<OneShotChargeInstance> {

    /** Persists one charge instance of that template on that subscription at that date (no rating in the stand-in). */
    public OneShotChargeInstance instantiateAndApplyOneShotCharge(Subscription subscription, ServiceInstance serviceInstance,
            OneShotChargeTemplate chargeTemplate, String walletCode, Date chargeDate, BigDecimal amountWithoutTax,
            BigDecimal amountWithTax, BigDecimal quantity, String criteria1, String criteria2, String criteria3,
            String description, String orderNumber, CustomFieldValues cfValues, boolean applyCharge, String chargeMode,
            boolean isVirtual, Boolean failSilently) {
        OneShotChargeInstance charge = new OneShotChargeInstance();
        charge.setCode(chargeTemplate.getCode());
        charge.setDescription(description != null ? description : chargeTemplate.getDescription());
        charge.setSubscription(subscription);
        charge.setChargeTemplate(chargeTemplate);
        charge.setChargeDate(chargeDate);
        create(charge);
        return charge;
    }
}
