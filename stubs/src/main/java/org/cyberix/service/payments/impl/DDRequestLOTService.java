// Stand-in for the Cyberix platform: persistence service of direct debit lots.
package org.cyberix.service.payments.impl;

import org.cyberix.model.crm.Provider;
import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.payments.DDPaymentMethod;
import org.cyberix.model.payments.DDRequestLOT;
import org.cyberix.service.base.PersistenceService;
import org.hibernate.Hibernate;

public class DDRequestLOTService extends PersistenceService<DDRequestLOT> {

    /** Null when the operation can be direct-debited, else the first missing piece. */
    public String getMissingField(AccountOperation accountOperation, DDRequestLOT ddRequestLOT, Provider provider, CustomerAccount customerAccount) {
        String prefix = "AO " + accountOperation.getReference() + " (customer account " + customerAccount.getCode() + ") : ";
        if (!(Hibernate.unproxy(customerAccount.getPreferredPaymentMethod()) instanceof DDPaymentMethod pm)) {
            return prefix + "no preferred direct debit payment method";
        }
        if (pm.getBankCoordinates().getIban() == null || pm.getBankCoordinates().getIban().isBlank()) {
            return prefix + "IBAN missing";
        }
        if (pm.getMandateIdentification() == null || pm.getMandateIdentification().isBlank()) {
            return prefix + "mandate identification missing";
        }
        if (pm.getMandateDate() == null) {
            return prefix + "mandate date missing";
        }
        return null;
    }
}
